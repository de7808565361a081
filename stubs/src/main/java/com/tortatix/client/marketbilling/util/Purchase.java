// Stand-in for the Google Play In-app Billing kit (not the real one): a purchase that the store knows.
package com.tortatix.client.marketbilling.util;

public class Purchase {
	private final String mItemType;
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * Takes its fields directly, while the kit's Purchase parses them from purchase JSON.
	 */
	public Purchase(String itemType, String sku, String developerPayload) {
		mItemType = itemType;
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return mItemType + " " + mSku + " (" + mDeveloperPayload + ")";
	}
}
