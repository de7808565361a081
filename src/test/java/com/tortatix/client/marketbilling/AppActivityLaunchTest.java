/*
 * Checks that billing started by AppActivity.onCreate drops calls made before its setup answers. A
 * check and a purchase issued right after create leave no purchase screen, callback or alert, even
 * once the main looper has run. The same check made afterwards reports the gem_pack details.
 */
package com.tortatix.client.marketbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

// Naming org.cocos2dx.cpp too gives this class a sandbox of its own, where no earlier test has
// finished BillingController's setup.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingController.class,
		instrumentedPackages = { "com.tortatix.client.marketbilling", "org.cocos2dx.cpp" })
public class AppActivityLaunchTest {
	@Test
	public void billingStartsWithTheActivityAndNothingRunsBeforeSetup() {
		// The recorded list is static, so it is emptied before this test starts.
		ShadowBillingController.callbacks.clear();
		// Setup answers on the main thread, which has not run since onCreate.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).create().get();
		BillingController.checkItemsPurchase("gem_pack");
		BillingController.purchaseItem("gem_pack", false);
		// This runs setup's answer, and the two calls above, which came before it, must leave no
		// trace.
		BillingControllerTest.idle();

		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(0, ShadowBillingController.callbacks.size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		BillingController.checkItemsPurchase("gem_pack");
		BillingControllerTest.idle();
		assertEquals(Arrays.asList(BillingControllerTest.GEM), ShadowBillingController.callbacks);
	}
}
