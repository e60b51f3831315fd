// Stand-in for the app store's in-app billing helper. It answers "unpaid": setup succeeds, the
// inventory holds nothing, and every purchase flow ends in a failure result. No store is contacted.
package com.solvadex.zmartremote.pro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Billing helper with the calls the app makes; every listener is answered at once on the
 * calling thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	private boolean mDebugLog = false;

	/**
	 * The key is ignored; the real helper checks purchase signatures with it.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("startSetup");
		listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Unlike the real helper, nothing here throws before setup finishes.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		logDebug("queryInventoryAsync");
		listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("launchPurchaseFlow " + sku);
		listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable: " + sku), null);
	}

	/**
	 * No purchase flow is ever left waiting for an activity result, so nothing is handled here.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("dispose");
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
