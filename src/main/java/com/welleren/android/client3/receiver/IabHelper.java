/*
 * startSetup binds the billing service; once it connects, queryInventory, queryInventoryAsync and
 * launchPurchaseFlow can use it. The async operations share one asyncOperation slot: startAsync
 * claims it and throws while another holds it, and endAsync frees it when a query ends, a purchase
 * flow fails to start, or handleActivityResult takes the buy screen's answer. Query results reach
 * the listener on the main thread through mainHandler; purchase results are called directly.
 */
package com.welleren.android.client3.receiver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's helper for Google Play in-app billing (API version 3 and, to replace an owned
 * subscription, 5). It binds to the Play billing service, checks subscription support, queries
 * the owned purchases and runs the purchase flow, whose answer comes back through the activity's
 * onActivityResult into handleActivityResult. One asynchronous operation runs at a time.
 */
public class IabHelper {
    /**
     * Codes 0 to 6 come from the billing service; the negative codes mark this helper's own
     * failures.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Thrown by startAsync while another operation holds the slot; no listener is called then.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper, so posted listener calls run on the main thread whatever thread
     * posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean subscriptionsSupported;
    private boolean subscriptionUpdateSupported;
    /**
     * Set when the service connects and cleared on disconnect; queryInventory checks it for null.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Name of the running operation, or null when none; changed only in the synchronized
     * startAsync and endAsync.
     */
    private String asyncOperation;
    /**
     * With purchaseListener, marks the pending purchase; handleActivityResult matches answers by
     * this code, and a null listener means none is pending.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** publicKey is the app's Base64 licence key from the Play console. */
    public IabHelper(Context context, String publicKey) {
        this.context = context.getApplicationContext();
        this.publicKey = publicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    private void log(String message) {
        if (debugLogging) {
            Log.d("IabHelper", message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                String packageName = context.getPackageName();
                IabResult result;
                try {
                    // The API 3 answer sets both the setup result and subscriptionsSupported; the
                    // API 5 check runs only when that succeeds.
                    int response = service.isBillingSupported(3, packageName, ITEM_TYPE_SUBS);
                    subscriptionsSupported = response == BILLING_RESPONSE_RESULT_OK;
                    subscriptionUpdateSupported = subscriptionsSupported
                            && service.isBillingSupported(5, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // Example: a response of 3 gives result code 3 with the error text, and both
                    // support flags stay false.
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                log("Setup: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding is refused, the listener gets BILLING_UNAVAILABLE at once and no connection
        // is kept.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        // E.g. calling launchPurchaseFlow while a query runs throws, naming both operations in the
        // message.
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    /** Reads the owned subscriptions off the main thread and answers on the main thread. */
    public void queryInventoryAsync(final OnQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claimed before the thread starts, so a second call fails on the caller's thread.
        startAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success; a failed query replaces it with the ClientException's error
                // and leaves inventory null.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory();
                } catch (ClientException e) {
                    result = e.getError();
                }
                // Freed on the worker thread before the listener is posted, so the listener may
                // start another operation.
                endAsync();
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks the calling thread, reading owned subscriptions page by page until the service
     * returns no continuation token.
     */
    Inventory queryInventory() throws ClientException {
        if (service == null) {
            throw new ClientException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected.");
        }
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_SUBS, continuationToken);
                // A non-OK code on any page aborts the whole query, discarding purchases from
                // earlier pages.
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new ClientException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Data and signatures are parallel lists matched by index; a missing data list
                // adds nothing for that page.
                for (int i = 0; data != null && i < data.size(); i++) {
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuationToken != null && !continuationToken.isEmpty());
        } catch (RemoteException e) {
            // Remote failures become code -1001 and JSON failures from building a Purchase become
            // -1002, each wrapping the cause.
            throw new ClientException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new ClientException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Starts Google Play's buy screen for sku. With oldSkus (an owned subscription being replaced)
     * the replace flow of billing API 5 is used. The answer arrives in handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, OnIabPurchaseFinishedListener listener, String payload)
            throws IabAsyncInProgressException {
        // After a successful launch the slot stays claimed until handleActivityResult; each
        // failure path below frees it before calling the listener.
        startAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // The API 5 replace call is used only when oldSkus is non-empty and setup found API 5
            // support; otherwise an API 3 buy intent is requested.
            Bundle buyIntentBundle = oldSkus == null || oldSkus.isEmpty() || !subscriptionUpdateSupported
                    ? service.getBuyIntent(3, context.getPackageName(), sku, itemType, payload)
                    : service.getBuyIntentToReplaceSkus(5, context.getPackageName(), oldSkus, sku, itemType, payload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                // Stored before the buy screen starts so its later answer can be matched.
                purchaseRequestCode = requestCode;
                purchaseListener = listener;
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        endAsync();
        // Failures reach the listener synchronously, on the caller's thread, with no purchase.
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the buy screen's answer. Returns false when the result is not the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers with another request code, or with no purchase pending, return false and change
        // no state.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any listener call, so a repeated answer with the same code returns false.
        purchaseListener = null;
        endAsync();
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A missing response code counts as OK, so the outcome then rests on resultCode and the
        // purchase data.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Success needs RESULT_OK, an OK response and purchase data; the signature is passed on as
        // given, possibly null.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled screen reports -1005, whatever response code came with it.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // Other outcomes keep the service's error code, or use 6 when it said OK, e.g.
            // RESULT_OK without purchase data gives 6.
            listener.onIabPurchaseFinished(new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response
                    : BILLING_RESPONSE_RESULT_ERROR, "Problem purchasing item."), null);
        }
        // True for every answer that matched the pending purchase, failures included.
        return true;
    }
}
