/*
 * Ties the billing helper's life to the host activity. onCreate builds the helper from the key in
 * AppActivity.purchaseid, starts its setup with alerts on failure, and passes it to
 * BillingController.init. onDestroy disposes it and drops the reference, after which
 * handleActivityResult returns false.
 */
package com.tortatix.client.marketbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortatix.client.marketbilling.util.IabHelper;
import com.tortatix.client.marketbilling.util.IabResult;

import org.cocos2dx.cpp.AppActivity;

public class BillingCycle {
	public static final String TAG = "BillingCycle";

	private AppActivity mActivity;
	private IabHelper mHelper = null;

	public BillingCycle(Activity activity) {
		// Throws ClassCastException if the activity is not an AppActivity.
		mActivity = (AppActivity) activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		String base64EncodedPublicKey = AppActivity.purchaseid;
		mHelper = new IabHelper(mActivity, base64EncodedPublicKey);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					mActivity.alert("Alert", "Problem setting up In-app Billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) {
					mActivity.alert("Alert", "Already disposed in the meantime.");
					return;
				}

				Log.d(TAG, "Setup successful.");
			}
		});

		// BillingController keeps the same helper and starts setup on it again to set its own
		// ready flag.
		BillingController.init(mActivity, mHelper);
	}

	// We're being destroyed. It's important to dispose of the helper here!
	public void onDestroy() {
		// Dispose before clearing the reference; the null check lets onDestroy run safely when
		// onCreate never did.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) {
			return false;
		}

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
}
