package com.solvadex.zmartremote.pro.domain;

/**
 * A brand name from the IR-code database; toString gives the name so brand lists filter on it.
 */
public class ZRRemoteBrand {
	private String brand;

	public ZRRemoteBrand() {
	}

	public ZRRemoteBrand(String brand) {
		this.brand = brand;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * Null when built with the empty constructor and no brand was set.
	 */
	@Override
	public String toString() {
		return brand;
	}
}
