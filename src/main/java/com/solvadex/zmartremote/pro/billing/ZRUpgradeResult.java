/*
 * Wraps a single integer response code in a public mutable field.
 */
package com.solvadex.zmartremote.pro.billing;

public class ZRUpgradeResult {
	public int mResponse;

	public ZRUpgradeResult(int response) {
		mResponse = response;
	}

}
