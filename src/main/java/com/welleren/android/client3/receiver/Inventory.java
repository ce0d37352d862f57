/*
 * Collects purchases in a map keyed by SKU. addPurchase fills it from within this package, and
 * getPurchase looks one up.
 */
package com.welleren.android.client3.receiver;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the account owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    /** Null when the SKU is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
