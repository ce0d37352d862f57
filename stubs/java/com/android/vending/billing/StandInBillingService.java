// Stand-in for the Google Play billing service (com.android.vending's In-app Billing v3, not here):
// a local Service whose binder answers IInAppBillingService as an account that has paid for
// nothing. Billing is supported; nothing is owned; a purchase flow ends at once with
// BILLING_RESPONSE_RESULT_USER_CANCELED (nothing bought). Only a test's own call to
// setTestPurchase(sku) makes the next purchase flow for that SKU end as bought: getBuyIntent then
// answers OK with a BUY_INTENT whose intent carries the result extras the Play purchase screen
// would return (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE; the signature is empty,
// as there is no Play key to sign with), and the SKU is owned from then on.
// Bind it with the intent action "com.android.vending.billing.InAppBillingService.BIND".
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInBillingService extends Service {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** SKUs a test has armed to be bought on their next purchase flow */
    private static final Set<String> ARMED = new HashSet<>();
    /** owned purchases: purchase token -> [type, SKU, purchase JSON] */
    private static final Map<String, String[]> OWNED = new LinkedHashMap<>();

    /** For tests only: the next purchase flow for this SKU ends as bought. */
    public static synchronized void setTestPurchase(String sku) {
        ARMED.add(sku);
    }

    /** For tests only: forget armed and owned purchases. */
    public static synchronized void clearTestPurchases() {
        ARMED.clear();
        OWNED.clear();
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && apiVersion <= 5 && ("inapp".equals(type) || "subs".equals(type))
                    ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    // Each detail holds only productId, type and title (the SKU again), where
                    // Play's details also carry price and description fields.
                    details.add(json("productId", sku, "type", type, "title", sku).toString());
                }
            }
            Bundle out = response(BILLING_RESPONSE_RESULT_OK);
            out.putStringArrayList("DETAILS_LIST", details);
            return out;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return buy(packageName, sku, type, developerPayload);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                                String newSku, String type, String developerPayload) {
            // oldSkus is ignored, so the replaced SKUs stay owned here, whereas Play replaces them
            // with the new subscription.
            return buy(packageName, newSku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // continuationToken is ignored and every owned purchase comes in one page with no
            // INAPP_CONTINUATION_TOKEN; each signature is empty, where Play signs every purchase.
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (StandInBillingService.class) {
                for (String[] p : OWNED.values()) {
                    if (p[0].equals(type)) {
                        items.add(p[1]);
                        data.add(p[2]);
                        signatures.add("");
                    }
                }
            }
            Bundle out = response(BILLING_RESPONSE_RESULT_OK);
            out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return out;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (StandInBillingService.class) {
                return OWNED.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private Bundle buy(String packageName, String sku, String type, String developerPayload) {
        synchronized (StandInBillingService.class) {
            for (String[] p : OWNED.values()) {
                if (p[1].equals(sku)) {
                    return response(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                }
            }
            if (!ARMED.remove(sku)) {
                return response(BILLING_RESPONSE_RESULT_USER_CANCELED);
            }
            String token = UUID.randomUUID().toString();
            String purchase = json("orderId", "GPA.standin-" + token.substring(0, 8), "packageName", packageName,
                    "productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "developerPayload", developerPayload, "purchaseToken", token,
                    "autoRenewing", "subs".equals(type)).toString();
            OWNED.put(token, new String[]{type, sku, purchase});
            Intent result = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase)
                    .putExtra("INAPP_DATA_SIGNATURE", "");
            Bundle out = response(BILLING_RESPONSE_RESULT_OK);
            out.putParcelable("BUY_INTENT", PendingIntent.getActivity(this, 0, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return out;
        }
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
