/*
 * Coordinates in-app billing between native game code and the shared IabHelper, holding all state
 * in static fields. init starts the helper's setup and marks it ready, and checkItemsPurchase must
 * run before any purchase, because it fills skuList and purchaseItem rejects any sku not in it.
 * Queries, purchase flows and consumes after a purchase are posted to a main-looper handler, and
 * their listeners report back to native code through jniPurchaseCallback and
 * jniItemsDetailCallback. They can also show an alert dialog. Two busy flags make a new request
 * return early while an inventory query or purchase flow is pending.
 */
package com.tortatix.client.marketbilling;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alnotro.bubble.journey.R;
import com.tortatix.client.common.JsonUtil;
import com.tortatix.client.marketbilling.util.IabHelper;
import com.tortatix.client.marketbilling.util.IabResult;
import com.tortatix.client.marketbilling.util.Inventory;
import com.tortatix.client.marketbilling.util.Purchase;
import com.tortatix.client.marketbilling.util.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;

public class BillingController {
	public static final String TAG = "BillingController";
	public static final int BILLING_REQUEST = 10001;

	private static final String PURCHASE_ONCE_PREFIX = "purchase_once_";
	private static final String PURCHASE_MULTI_PREFIX = "purchase_multi_";

    /**
     * Set by init, and the handler and listeners dereference mActivity and mHelper, so init must
     * run before any message or callback arrives.
     */
    private static AppActivity mActivity = null;
    /**
     * Replaced on each checkItemsPurchase call; later purchases and inventory results are checked
     * only against this latest list.
     */
    private static List<String> skuList = new ArrayList<String>();
    private static Boolean useNativeDialog = true;
    /**
     * Set just before a query or purchase flow is started and cleared at the top of the matching
     * listener; checkIfActionAllowed refuses new requests while either flag is true.
     */
    private static Boolean mIsGettingInventory = false;
    static Boolean mIsPurchasingItem = false;
    private static Boolean mSetupDone = false;

    // Used to send message to handler
    private static final int ALERT_WHAT = 1;
    private static final int ERROR_WHAT = 2;
    private static final int SUCCESS_WHAT = 3;
    static IabHelper mHelper = null;

    // Handler on the main thread, used for dialogs and deferred billing calls
    private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
	        super.handleMessage(msg);

	        // msg.what picks the dialog title resource; msg.obj carries the text passed to
	        // sendMessageByHandler.
	        if (msg.what == ALERT_WHAT) {
	        	mActivity.alert(mActivity.getString(R.string.alert), msg.obj.toString());
	        } else if (msg.what == ERROR_WHAT) {
	        	mActivity.alert(mActivity.getString(R.string.error), msg.obj.toString());
	        } else if (msg.what == SUCCESS_WHAT) {
	        	mActivity.alert(mActivity.getString(R.string.success), msg.obj.toString());
	        }
	    }
    };

    // Initialize the billing controller
    public static void init(AppActivity activity, IabHelper iapHelper) {
    	mHelper = iapHelper;
    	mActivity = activity;

        // Start the billing set up
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure mSetupDone stays false, so every public request method returns at
				// once from then on.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up.
				mSetupDone = true;
				Log.d(TAG, "Setup successful.");
			}
		});
    }

    // Set whether we use native dialog or not.
    public static void useNativeDialog(boolean isUse) {
    	useNativeDialog = isUse;
    }

    // Check items purchase.
	public static void checkItemsPurchase(String skus) {
    	if (!mSetupDone)
    		return;

    	if (!checkIfActionAllowed())
    		return;

		// Split on commas with no trimming, so "a, b" yields "a" and " b"; Arrays.asList returns a
		// fixed-size list backed by the array.
		String[] skuStrs = skus.split(",");
    	skuList = Arrays.asList(skuStrs);
    	mIsGettingInventory = true;

        // Query the inventory on the main thread
    	runOnMain(new Runnable() {
			public void run() {
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
			}
    	});
    }

	// Purchase item
	public static void purchaseItem(String sku, boolean onlyPurchaseOnce) {
    	if (!mSetupDone)
    		return;

    	if (!checkIfActionAllowed())
    		return;

		// Item type string handed to the helper's purchase flow.
		final String skuType = "inapp";
		purchaseItem(sku, skuType, onlyPurchaseOnce);
    }

	// Purchase subscription item
	public static void purchaseItemSubscription(String sku) {
    	if (!mSetupDone)
    		return;

    	if (!checkIfActionAllowed())
    		return;

		final String skuType = "subs";
		// Subscriptions always get the purchase-once payload, so a later inventory query restores
		// them rather than consuming them.
		boolean onlyPurchaseOnce = true;
		purchaseItem(sku, skuType, onlyPurchaseOnce);
    }

	// Purchase item
	private static void purchaseItem(String sku, String skuType, boolean onlyPurchaseOnce) {
		Log.d(TAG, "Enter purchaseItem.");
		// For sku "gem" with onlyPurchaseOnce true the payload is "purchase_once_gem_10001".
		final String payLoad = createPayLoad(sku, onlyPurchaseOnce);

    	// Both checks run before mIsPurchasingItem is set, so a rejected sku changes no state and
    	// sends no callback.
    	if (skuList.isEmpty())
    		return;

    	if (!skuList.contains(sku))
    		return;

    	mIsPurchasingItem = true;

    	runOnMain(new Runnable() {
			public void run() {
				// BILLING_REQUEST is the request code that later reaches handleActivityResult,
				// which hands it back to the helper to finish this flow.
				mHelper.launchPurchaseFlow(mActivity, sku, skuType, BILLING_REQUEST,
						mPurchaseFinishedListener, payLoad);
			}
    	});
    }

	// Purchase finished
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Cleared before any early return, so a failed or rejected purchase still lets the
			// next request through.
			mIsPurchasingItem = false;

			// If we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				sendMessageByHandler(ERROR_WHAT, "Error purchasing: " + result);
				// Failure is reported with an empty sku, isRestore false and isSuccess false.
				jniPurchaseCallback("",false,false);
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				sendMessageByHandler(ERROR_WHAT, "Error purchasing. Authenticity verification failed.");
				jniPurchaseCallback(purchase.getSku(),false,false);
				return;
			}
			Log.d(TAG, "Purchase successful.");

			// Consume the purchased item on the main thread
			final List<Purchase> purchaseList = new ArrayList<Purchase>();
			purchaseList.add(purchase);
			runOnMain(new Runnable() {
				public void run() {
					mHelper.consumeAsync(purchaseList, mConsumeMultiFinishedListener);
				}
			});
		}
	};

	// Query inventory finished.
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");

			mIsGettingInventory = false;

	        // Have we been disposed of in the meantime? If so, quit.
	        if (mHelper == null) return;

	        // Is it a failure?
	        if (result.isFailure()) {
				sendMessageByHandler(ERROR_WHAT, "Failed to query inventory: " + result);
				jniPurchaseCallback("",false,false);
	            return;
	        }

	        Log.d(TAG, "Query inventory was successful.");

	        // Check for items we own. Notice that for each purchase, we check
	        // the developer payload to see if it's correct! See
	        // verifyDeveloperPayload().
			checkPurchaseDetails(inventory);
	        checkRestorePurchase(inventory);
	    }
	};

	// Callback for when a consumption is finished
	static IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
	    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
	        Log.d(TAG, "Cunsume successful!");

	        // If we were disposed of in the meantime, quit.
	        if (mHelper == null) return;
			
			// Purchases and results are paired by index up to the shorter list, and only
			// successful consumes add their sku to the string.
			int count = purchases.size() > results.size() ? results.size() : purchases.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < count; ++i) {
				if (results.get(i).isSuccess()) {
					String sku = purchases.get(i).getSku();
					sb.append(sku);
					if (i < count - 1)
						sb.append(",");
				}
			}
			String purchaseSuccessSkus = sb.toString();
			Log.d(TAG, "Cunsume " + purchaseSuccessSkus + " successful!");

			sendMessageByHandler(SUCCESS_WHAT, "Consumed: " + purchaseSuccessSkus);
			jniPurchaseCallback(purchaseSuccessSkus, false,true);
	    }
    };

    // Report the details of the requested items to native code
	private static void checkPurchaseDetails(Inventory inventory) {
		// One entry per name in skuList, in list order, serialized as a JSON string for native
		// code.
		List<SkuDetails> itemDetailList = new ArrayList<SkuDetails>();
        for (String skuName : skuList) {
        	SkuDetails detail = inventory.getSkuDetails(skuName);
        	itemDetailList.add(detail);
        }
		String json = JsonUtil.toJson(itemDetailList);
		jniItemsDetailCallback(json);
	}

	// Restore purchase-once items, or consume owned multi-purchase items
	private static void checkRestorePurchase(Inventory inventory) {
    	List<Purchase> restoreList = new ArrayList<Purchase>();
    	List<Purchase> consumeList = new ArrayList<Purchase>();
        for (String skuName : skuList) {
        	if (inventory.hasPurchase(skuName)) {
	        	Purchase purchase = inventory.getPurchase(skuName);
				// Purchases whose payload fails verification are skipped, so they are neither
				// restored nor consumed.
				if (purchase != null && verifyDeveloperPayload(purchase)) {
					if (checkPurchaseOnce(purchase)){
						restoreList.add(purchase);
						Log.d(TAG, "We have already purchase the item " + skuName + ".");
					} else {
						consumeList.add(purchase);
						Log.d(TAG, "We have already purchase the item " + skuName +". Consuming it.");
					}
				}
            }
        }

        // When both lists have entries, only the restores are reported in this pass, and
        // consumeList is left as is.
        if (!restoreList.isEmpty()) {
			int count = restoreList.size();
			StringBuilder sb = new StringBuilder();
			// For restored skus "a" and "b" this builds "a,b".
			for (int i = 0; i < count; ++i) {
				String sku = restoreList.get(i).getSku();
				sb.append(sku);
				if (i < count - 1)
					sb.append(",");
			}
			String restoredSkus = sb.toString();
            sendMessageByHandler(ALERT_WHAT, "Restored: " + restoredSkus);
            jniPurchaseCallback(restoredSkus, true,true);
		} else if (!consumeList.isEmpty()) {
        	// Called directly rather than through runOnMain.
        	mHelper.consumeAsync(consumeList, mConsumeMultiFinishedListener);
        }
	}

	private static String createPayLoad(String sku, boolean onlyPurchaseOnce) {
		StringBuilder sb = new StringBuilder();

		if (onlyPurchaseOnce)
			sb.append(PURCHASE_ONCE_PREFIX);
		else
			sb.append(PURCHASE_MULTI_PREFIX);

		sb.append(sku).append("_").append(BILLING_REQUEST);

		return sb.toString();
	}

	/**
	 * Checks the prefix, then that the sku and "10001" appear anywhere in the payload; for sku
	 * "gem", "purchase_multi_gem_10001" passes, while an empty or null payload fails at once.
	 */
	static boolean verifyDeveloperPayload(Purchase purchase) {
		String payLoad = purchase.getDeveloperPayload();
		if (payLoad == null || payLoad.isEmpty())
			return false;

		if (!payLoad.startsWith(PURCHASE_ONCE_PREFIX) && !payLoad.startsWith(PURCHASE_MULTI_PREFIX))
			return false;

		String skuName = purchase.getSku();
		if (!payLoad.contains(skuName) || !payLoad.contains(String.valueOf(BILLING_REQUEST)))
			return false;

		return true;
	}

	/**
	 * A payload with neither prefix yields false; the caller passes only purchases that already
	 * passed verifyDeveloperPayload.
	 */
	private static boolean checkPurchaseOnce(Purchase purchase) {
		boolean onlyPurchaseOnce = false;

		if (purchase.getDeveloperPayload().startsWith(PURCHASE_ONCE_PREFIX))
			onlyPurchaseOnce = true;
		else if (purchase.getDeveloperPayload().startsWith(PURCHASE_MULTI_PREFIX))
			onlyPurchaseOnce = false;

		return onlyPurchaseOnce;
	}

    /*
     * Send a message to message handler
     *
     * @param type Message type
     * @param msgStr Message content string
     */
    private static void sendMessageByHandler(int type, String msgStr){
    	// When native dialogs are off the text only goes to the log, and native callbacks still
    	// fire.
    	if (useNativeDialog) {
    		Message msg = mHandler.obtainMessage(type);
    		msg.obj = msgStr;
    		mHandler.sendMessage(msg);
    	} else {
    		Log.i(TAG, msgStr);
    	}
    }

    private static Boolean checkIfActionAllowed() {
    	Boolean result = true;

    	if (mIsGettingInventory)
    		result = false;

    	if (mIsPurchasingItem)
    		result = false;

    	return result;
    }

	//	Used to run the callback on the main thread
	static void runOnMain(Runnable runnable) {
		// Posts to the main looper after a 100 ms delay instead of running the task at once.
		mHandler.postDelayed(runnable, 100);
	}

	// Jni Callback of purchase
	public native static void jniPurchaseCallback(String purchaseResult, boolean isRestore, boolean isSuccess);

    // Jni callback of items details
    public native static void jniItemsDetailCallback(String itemDetails);

    /**
     * Returns false before init has set the helper; otherwise the helper decides whether the
     * request code belongs to it.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            return false;
        }

        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
