/*
 * Plays one scripted session end to end and prints it rather than asserting anything. After setup
 * it checks gem_pack and coin_pack, buys gem_pack and answers the opened Play screen with
 * RESULT_OK. It then prints each recorded native callback and the title and message of each dialog
 * shown.
 */
package com.tortatix.client.marketbilling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

// The start: Robolectric launches AppActivity and this plays the game's native side.
// Run with: mvn test -Dtest=BillingExample
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingController.class, instrumentedPackages = "com.tortatix.client.marketbilling")
public class BillingExample {
	@Test
	public void play() {
		AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Lets the store's setup answer before the first billing call.
		BillingControllerTest.idle();

		BillingController.checkItemsPurchase("gem_pack,coin_pack");
		BillingControllerTest.idle();

		BillingController.purchaseItem("gem_pack", false);
		BillingControllerTest.idle();
		// The purchase screen is only recorded as started, and its result is supplied below by
		// hand.
		IntentForResult playScreen = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("Play purchase screen opened for " + playScreen.intent.getStringExtra("sku")
				+ ", answered RESULT_OK");
		// The result goes through AppActivity.onActivityResult to billing, and the idle after it
		// delivers any answers the store posted.
		shadowOf(activity).receiveResult(playScreen.intent, Activity.RESULT_OK, null);
		BillingControllerTest.idle();

		for (String callback : ShadowBillingController.callbacks) {
			System.out.println(callback);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
					+ shadowOf((AlertDialog) dialog).getMessage());
		}
	}
}
