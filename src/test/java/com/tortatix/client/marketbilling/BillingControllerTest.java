/*
 * Drives BillingController through a Robolectric AppActivity and the store in IabHelper, checking
 * the callbacks it sends to the native side, which ShadowBillingController records as strings.
 * Each test starts from launch, which clears the record, sets the activity up and idles so setup
 * has answered; restoreDefaults puts the static flags back afterwards. Store answers arrive only
 * when the main looper is idled, so run pairs each billing call with idle. Expected results are
 * ordered lists of callback strings built from details and the constants.
 */
package com.tortatix.client.marketbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tortatix.client.marketbilling.util.IabHelper;
import com.tortatix.client.marketbilling.util.Purchase;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBillingController.class, instrumentedPackages = "com.tortatix.client.marketbilling")
public class BillingControllerTest {
	/**
	 * Detail JSON expected for each product; results are compared as whole strings, so the field
	 * order matters too.
	 */
	static final String GEM_JSON = "{\"productId\":\"gem_pack\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gem pack\"}";
	static final String VIP_JSON = "{\"productId\":\"vip_month\",\"type\":\"subs\",\"price\":\"$4.99\",\"title\":\"VIP month\"}";
	/**
	 * What a check of that single sku records, for example
	 * jniItemsDetailCallback([{"productId":"gem_pack",...}]).
	 */
	static final String GEM = details(GEM_JSON);
	static final String VIP = details(VIP_JSON);
	/**
	 * The callback of a failed or cancelled purchase: an empty sku, not a restore, not a success.
	 */
	static final String FAILED = "jniPurchaseCallback(\"\", false, false)";
	static final int REQUEST = BillingController.BILLING_REQUEST;

	private ActivityController<AppActivity> controller;
	private AppActivity activity;
	/**
	 * Same list object as the shadow's static one, so clearing it here clears the record.
	 */
	private final List<String> callbacks = ShadowBillingController.callbacks;

	@Before
	public void launch() {
		callbacks.clear();
		// setup() creates, starts and resumes the activity; the idle after it lets the store's
		// setup answer before any test calls billing.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void restoreDefaults() {
		// These flags are static and would otherwise carry into the next test in this sandbox.
		IabHelper.paid = false;
		BillingController.useNativeDialog(true);
	}

	/**
	 * Joins entries with commas inside brackets, so details("null", GEM_JSON) gives
	 * jniItemsDetailCallback([null,{...gem_pack...}]).
	 */
	static String details(String... entries) {
		return "jniItemsDetailCallback([" + String.join(",", entries) + "])";
	}

	static void idle() {
		// Every store answer is posted to the main looper, so none of them arrives until this
		// runs.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
	}

	private void run(Runnable billingCall) {
		billingCall.run();
		idle();
	}

	// Answers the Play purchase screen that the last purchase opened, through AppActivity.
	private IntentForResult answerPlayScreen(int resultCode) {
		// Throws a NullPointerException if no screen was started, so a test calling this also
		// proves that a launch happened.
		IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(screen.intent, resultCode, null);
		idle();
		return screen;
	}

	// A purchase made earlier and still owned, straight through the store.
	private void own(String sku, String type, String payload) {
		IabHelper.paid = true;
		// This bypasses BillingController, using request code 1 and an empty listener, answered at
		// once below with the same code. The store then keeps the purchase as owned with this
		// payload. paid stays true until restoreDefaults.
		BillingController.mHelper.launchPurchaseFlow(activity, sku, type, 1, (result, purchase) -> { }, payload);
		BillingController.mHelper.handleActivityResult(1, Activity.RESULT_OK, null);
	}

	@Test
	public void checkItemsReportsOneDetailEntryPerSkuInOrder() {
		// The skus are comma-separated. unknown_item is no store product, so its entry is JSON
		// null, and the entries keep the list's order.
		run(() -> BillingController.checkItemsPurchase("unknown_item,gem_pack"));
		assertEquals(Arrays.asList(details("null", GEM_JSON)), callbacks);
	}

	@Test
	public void paidItemIsConsumedAndReported() {
		IabHelper.paid = true;
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		run(() -> BillingController.purchaseItem("gem_pack", false));
		answerPlayScreen(Activity.RESULT_OK);
		// The sku is reported only after the store has consumed the purchase, which
		// answerPlayScreen's idle lets happen.
		assertEquals(Arrays.asList(GEM, "jniPurchaseCallback(\"gem_pack\", false, true)"), callbacks);
	}

	@Test
	public void paidSubscriptionStaysOwnedAndIsRestored() {
		IabHelper.paid = true;
		run(() -> BillingController.checkItemsPurchase("vip_month"));
		run(() -> BillingController.purchaseItemSubscription("vip_month"));
		// The item type subs travels in the started screen's intent, which is how this call
		// differs from purchaseItem.
		assertEquals("subs", answerPlayScreen(Activity.RESULT_OK).intent.getStringExtra("type"));
		run(() -> BillingController.checkItemsPurchase("vip_month"));
		// A subscription can't be consumed, so no sku went through; the next check restores it.
		assertEquals(Arrays.asList(VIP, "jniPurchaseCallback(\"\", false, true)",
				VIP, "jniPurchaseCallback(\"vip_month\", true, true)"), callbacks);
	}

	@Test
	public void activityResultsReachOnlyTheOpenPurchase() {
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		run(() -> BillingController.purchaseItem("gem_pack", true));
		// Request code 7 is not billing's, so it is left for Activity.
		assertFalse(BillingController.handleActivityResult(7, Activity.RESULT_OK, null));
		// The store is unpaid, so it declines and FAILED is recorded.
		assertTrue(BillingController.handleActivityResult(REQUEST, Activity.RESULT_OK, null));
		// The first answer cleared the open purchase, so a repeat is not claimed.
		assertFalse(BillingController.handleActivityResult(REQUEST, Activity.RESULT_OK, null));
		assertEquals(Arrays.asList(GEM, FAILED), callbacks);
	}

	@Test
	public void destroyDisposesOfTheHelper() {
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		run(() -> BillingController.purchaseItem("gem_pack", false));
		// After destroy the open purchase is expected to be gone, so the answer below goes
		// unclaimed and records nothing.
		controller.pause().stop().destroy();
		assertFalse(BillingController.handleActivityResult(REQUEST, Activity.RESULT_OK, null));
		assertEquals(Arrays.asList(GEM), callbacks);
		// The disposed purchase never finishes: let the next test purchase again.
		BillingController.mIsPurchasingItem = false;
	}

	@Test
	public void oneQueryOrPurchaseAtATime() {
		// Both checks come before any idle. Only the first is answered: the record holds one GEM
		// and no VIP.
		BillingController.checkItemsPurchase("gem_pack");
		BillingController.checkItemsPurchase("vip_month");
		// This purchase is issued while the first check is still unanswered, so it opens no screen
		// even after idle.
		run(() -> BillingController.purchaseItem("gem_pack", false));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// With this purchase's screen open, the check and the subscription purchase that follow
		// are dropped, adding no callback and no second screen.
		run(() -> BillingController.purchaseItem("gem_pack", false));
		BillingController.checkItemsPurchase("gem_pack");
		run(() -> BillingController.purchaseItemSubscription("gem_pack"));
		answerPlayScreen(Activity.RESULT_CANCELED);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(GEM, FAILED), callbacks);
	}

	@Test
	public void skuOutsideTheCheckedListLaunchesNothing() {
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		// vip_month is a store product but is not in the last checked list, so no screen opens and
		// no failure is reported.
		run(() -> BillingController.purchaseItemSubscription("vip_month"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(Arrays.asList(GEM), callbacks);
	}

	@Test
	public void payloadMustCarryPrefixSkuAndRequestCode() {
		// A payload passes when it is purchase_once_ or purchase_multi_, then the purchase's sku,
		// then a request code, joined by underscores. Each rejected case drops or changes one
		// part; null and empty fail too.
		assertTrue(BillingController.verifyDeveloperPayload(new Purchase("inapp", "gem", "purchase_once_gem_10001")));
		assertTrue(BillingController.verifyDeveloperPayload(new Purchase("inapp", "gem", "purchase_multi_gem_10001")));
		for (String payload : new String[] { null, "", "gem_10001", "purchase_once_coin_10001", "purchase_once_gem_1" }) {
			assertFalse(payload, BillingController.verifyDeveloperPayload(new Purchase("inapp", "gem", payload)));
		}
	}

	@Test
	public void ownedPurchaseOnceItemsAreRestoredBeforeMultiItemsAreConsumed() {
		own("vip_month", "subs", "purchase_once_vip_month_10001");
		own("gem_pack", "inapp", "purchase_multi_gem_pack_10001");
		run(() -> BillingController.checkItemsPurchase("gem_pack,vip_month"));
		// This check restores only the purchase_once_ subscription. gem_pack is still owned but
		// gets no callback yet.
		assertEquals(Arrays.asList(details(GEM_JSON, VIP_JSON), "jniPurchaseCallback(\"vip_month\", true, true)"),
				callbacks);

		callbacks.clear();
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		// Consumed once, the multi-purchase item is no longer owned.
		assertEquals(Arrays.asList(GEM, "jniPurchaseCallback(\"gem_pack\", false, true)", GEM), callbacks);
	}

	@Test
	public void nativeDialogsShowAFailedPurchaseOrOnlyLogIt() {
		run(() -> BillingController.checkItemsPurchase("gem_pack"));
		run(() -> BillingController.purchaseItem("gem_pack", false));
		answerPlayScreen(Activity.RESULT_OK);
		// The store is unpaid, so it declines, and with native dialogs on the failure shows an
		// alert titled Error.
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		BillingController.useNativeDialog(false);
		// No new check is needed, because the earlier gem_pack list still allows this purchase.
		run(() -> BillingController.purchaseItem("gem_pack", false));
		answerPlayScreen(Activity.RESULT_OK);
		// The count stays at one, the first alert, because with native dialogs off the second
		// failure shows none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
