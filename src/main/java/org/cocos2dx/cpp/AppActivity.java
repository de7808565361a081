/*
 * Ties the game's billing to this activity's lifecycle. onCreate makes a BillingCycle for this
 * activity and passes it the saved state. onDestroy shuts it down before the activity's own
 * teardown. Every activity result is offered to it first and reaches Activity only when it returns
 * false.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.tortatix.client.marketbilling.BillingCycle;

// The game's activity. The engine's own activity and the native game are not part of this project.
public class AppActivity extends Activity {
	// The app's Google Play licence key (base64 public key). None is made here.
	public static String purchaseid = "";

	private BillingCycle mBillingCycle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBillingCycle = new BillingCycle(this);
		mBillingCycle.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		mBillingCycle.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!mBillingCycle.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void alert(String title, String message) {
		// A null listener on OK means the button only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
