package com.solvadex.zmartremote.pro.service;

/**
 * Told by ZRScreenOrientationService when the phone turns: 1 portrait, 9 upside down.
 */
public interface ZRScreenOrientationServiceDelegate {
	/**
	 * The activities pass the value to setRequestedOrientation, where 1 and 9 are ActivityInfo's
	 * portrait and reverse portrait.
	 */
	public void applyNewOrientation(int orientation);
}
