package com.belrito.electricsheep.billing;

/**
 * Stand-in for an in-app billing purchase: only its sku.
 */
public class Purchase {
	private final String sku;

	/**
	 * Only a sku; the sample's Purchase parses JSON and a signature.
	 */
	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
