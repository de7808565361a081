// Stand-in for the Google Play In-app Billing kit (not the real one): a product as the stand-in
// store's product file (stubs/assets/products.json) names its fields.
package com.tortatix.client.marketbilling.util;

/**
 * Has no getters, unlike the kit's SkuDetails.
 */
public class SkuDetails {
	String productId;
	String type;
	String price;
	String title;
}
