// Stand-in for the Google Play In-app Billing kit and the Play Store behind it (not the real ones).
// The store sells the products of stubs/assets/products.json and keeps what this helper's user owns.
// It answers unpaid: the purchase screen fails unless a test sets `paid`.
package com.tortatix.client.marketbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ERROR = 6;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	// Only a test sets this: the purchase screen then answers paid.
	public static boolean paid = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, SkuDetails> mProducts = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mOwned = new HashMap<String, Purchase>();

	// The purchase whose screen is open, and who gets its result.
	private Purchase mPendingPurchase;
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The key is ignored here, while the kit's IabHelper keeps it to verify purchase signatures.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * Reads the app's products.json asset and answers on the main looper, where the kit's helper
	 * binds to the Play billing service.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(loadProducts());
			}
		});
	}

	private IabResult loadProducts() {
		try (Reader reader = new InputStreamReader(mContext.getAssets().open("products.json"), "UTF-8")) {
			mProducts.clear();
			for (SkuDetails product : new Gson().fromJson(reader, SkuDetails[].class)) {
				mProducts.put(product.productId, product);
			}
			return new IabResult(RESULT_OK, "Setup successful.");
		} catch (Exception e) {
			return new IabResult(RESULT_ERROR, "The store's products can't be read: " + e);
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				for (String sku : skus) {
					if (querySkuDetails && mProducts.containsKey(sku)) {
						inventory.mSkuDetails.put(sku, mProducts.get(sku));
					}
				}
				inventory.mPurchases.putAll(mOwned);
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refreshed."), inventory);
			}
		});
	}

	/**
	 * There is no setup check here, so before setup answers every sku is unknown; the kit's helper
	 * throws IllegalStateException instead.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		if (!mProducts.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ITEM_UNAVAILABLE, "Unknown item " + sku), null);
			return;
		}
		mPendingPurchase = new Purchase(itemType, sku, payload);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("sku", sku).putExtra("type", itemType), requestCode);
	}

	/**
	 * The data intent is never read here, so null data can succeed, while the kit's helper reports
	 * it as a failed purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPendingPurchase == null || requestCode != mRequestCode) {
			return false;
		}
		Purchase purchase = mPendingPurchase;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPendingPurchase = null;
		mPurchaseListener = null;

		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "Purchase canceled."), null);
		} else if (!paid) {
			listener.onIabPurchaseFinished(new IabResult(RESULT_ERROR, "Payment declined."), null);
		} else {
			mOwned.put(purchase.getSku(), purchase);
			listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Purchase successful."), purchase);
		}
		return true;
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		mMainHandler.post(new Runnable() {
			public void run() {
				List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases) {
					if ("subs".equals(purchase.getItemType())) {
						results.add(new IabResult(RESULT_ERROR, "A subscription can't be consumed."));
					} else if (mOwned.remove(purchase.getSku()) != null) {
						results.add(new IabResult(RESULT_OK, "Consumed " + purchase.getSku()));
					} else {
						results.add(new IabResult(RESULT_ITEM_NOT_OWNED, purchase.getSku() + " is not owned."));
					}
				}
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	/**
	 * Only forgets the open purchase, while the kit's dispose also unbinds the service.
	 */
	public void dispose() {
		mPendingPurchase = null;
		mPurchaseListener = null;
	}
}
