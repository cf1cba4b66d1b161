/*
 * Keeps each added purchase in a map under its own SKU, so lookups tell whether and what was
 * bought.
 */
package com.jalribex.alarmbase.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	public void addPurchase(Purchase p) {
		// A later purchase with the same SKU replaces the earlier one.
		purchases.put(p.getSku(), p);
	}
}
