// Stand-in for the app store's in-app billing helper classes (the items the user owns).
package com.solvadex.zmartremote.pro.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned items by product id. The billing stand-in always hands out an empty one; only a
 * test's own call to addPurchase puts an item in.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	public void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
