// Stand-in for the Google Play In-app Billing kit (not the real one): the answer to an inventory query.
package com.tortatix.client.marketbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Has fewer methods than the kit's Inventory, lacking erasePurchase and getAllOwnedSkus.
 */
public class Inventory {
	final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
