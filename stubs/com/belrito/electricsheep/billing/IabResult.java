package com.belrito.electricsheep.billing;

/**
 * Stand-in for the in-app billing result: a response code, 0 meaning success.
 */
public class IabResult {
	private final int response;

	/**
	 * No message argument, unlike the sample's IabResult.
	 */
	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
