/*
 * Replaces BillingController's two native callbacks with Robolectric shadow methods. Each call
 * appends a readable string, such as jniPurchaseCallback("gem_pack", false, true), to one static
 * list that tests compare and clear.
 */
package com.tortatix.client.marketbilling;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stands in for the game's native side: records each JNI callback that BillingController makes.
@Implements(BillingController.class)
public class ShadowBillingController {
	/**
	 * Static and never cleared here, so each test clears it itself.
	 */
	static final List<String> callbacks = new ArrayList<String>();

	@Implementation
	protected static void jniPurchaseCallback(String purchaseResult, boolean isRestore, boolean isSuccess) {
		callbacks.add("jniPurchaseCallback(\"" + purchaseResult + "\", " + isRestore + ", " + isSuccess + ")");
	}

	@Implementation
	protected static void jniItemsDetailCallback(String itemDetails) {
		callbacks.add("jniItemsDetailCallback(" + itemDetails + ")");
	}
}
