// Stand-in for the app store's in-app billing helper classes (one owned item).
package com.solvadex.zmartremote.pro.billing;

/**
 * An owned item: its product id and the developer payload sent with the purchase.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	/**
	 * The real class parses these from the purchase JSON.
	 */
	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
