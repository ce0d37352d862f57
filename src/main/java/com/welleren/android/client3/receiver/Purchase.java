/*
 * Holds one purchase record: the raw JSON string and its signature are kept as given. The
 * constructor parses the JSON once to pull out the SKU, the developer payload and the auto-renew
 * flag.
 */
package com.welleren.android.client3.receiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the purchase JSON and its signature, with the fields the
 * app reads from the JSON.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String developerPayload;
    private final boolean autoRenewing;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        // Malformed JSON makes this throw JSONException, so no Purchase is built for it. optString
        // and optBoolean never throw on a missing key; they give an empty string or false instead.
        JSONObject json = new JSONObject(originalJson);
        this.sku = json.optString("productId");
        this.developerPayload = json.optString("developerPayload");
        this.autoRenewing = json.optBoolean("autoRenewing");
    }

    public String getSku() {
        return sku;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }
}
