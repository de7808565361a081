// Stand-in for the Google Play In-app Billing kit (not the real one): the result of a billing call.
package com.tortatix.client.marketbilling.util;

public class IabResult {
	private final int mResponse;
	private final String mMessage;

	/**
	 * Package-private here, while the kit's IabResult constructor is public.
	 */
	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return mMessage + " (response: " + mResponse + ")";
	}
}
