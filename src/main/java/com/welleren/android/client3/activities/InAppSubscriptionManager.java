/*
 * Runs an in-app subscription purchase for one FragmentActivity, from loading the plans to the
 * server confirming the purchase. The constructor loads plans through the app's observable cache.
 * When they arrive, plansCallback copies them and calls setupBilling, which creates the billing
 * helper, registers a receiver for purchase-update broadcasts and queries inventory to set
 * subscribed, autoRenewing and ownedSku. onSubscribeClick shows a plan chooser whose
 * dialogClickListener launches the purchase flow; purchaseFinishedListener then sends the receipt
 * through processPurchase, and processCallback marks the user as paid. Failures appear as dialogs
 * and are reported through sendUpgradeFailureAnalytics.
 */
package com.welleren.android.client3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.dialogs.ProgressDialogFragment;
import com.welleren.android.client3.receiver.ConnectivityReceiver;
import com.welleren.android.client3.receiver.IabHelper;
import com.welleren.android.client3.receiver.IabResult;
import com.welleren.android.client3.receiver.Inventory;
import com.welleren.android.client3.receiver.Purchase;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesUpgradeSubscription;
import com.welleren.android.client3.rest.model.request_bodies.ProcessInAppPurchase;
import com.welleren.android.client3.rest.model.request_bodies.SubscriptionUpgradeBody;
import com.welleren.android.client3.rest.model.response_bodies.InAppPlan;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.StringUtility;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class InAppSubscriptionManager {
    /**
     * Keys passed to the app's observable cache, one for the plan-list request and one for the
     * purchase-processing request.
     */
    public static String GET_IN_APP_KEY = "KEY_GET_IN_APP";
    public static String PROCESS_IN_APP_KEY = "KEY_PROCESS_IN_APP";
    /**
     * Null until plans have arrived and setupBilling has run. onSubscribeClick uses this to tell
     * whether billing is ready, and the billing listeners return early while it is null.
     */
    IabHelper billingHelper;
    ConnectivityReceiver purchaseReceiver;
    List<InAppPlan> plans;
    /**
     * Only the inventory loop's guarded assignment and a finished purchase change subscribed, and
     * both can only set it true. autoRenewing is reset on every inventory query.
     */
    boolean subscribed = false;
    boolean autoRenewing = false;
    /**
     * Filled by index in showPlanChoices with each plan's code, in the same order as the chooser
     * rows.
     */
    ArrayList planCodes;
    /**
     * selectedSku holds the store id of the tapped row until the positive button is pressed, then
     * goes back to "". The inventory query stores a plan code in ownedSku, while a finished
     * purchase stores the store SKU there.
     */
    String selectedSku = "";
    String ownedSku = "";
    String pendingSku = "";
    String pendingPayload = "";
    /**
     * These static fields are shared by every instance. purchasedPlanType keeps the upper-cased
     * SKU of the last processed purchase.
     */
    private static Subscription plansSubscription;
    private static Subscription processSubscription;
    private static String purchasedPlanType;
    /**
     * Built from the class name so that showProgressDialog and the hideProgressDialog in
     * processCallback address the same dialog fragment.
     */
    private final String progressDialogTag = getClass().getName() + "_dialog_progress";
    private Observer<List<InAppPlan>> plansCallback = new Observer<List<InAppPlan>>() {
        @Override
        public void onNext(List<InAppPlan> inAppPlans) {
            // Copies each plan field by field into plans. The list is only appended to, so each
            // delivery adds to what earlier deliveries built.
            try {
                for (int i = 0; i < inAppPlans.size(); i++) {
                    InAppPlan plan = new InAppPlan();
                    plan.setPlanCode(inAppPlans.get(i).getPlanCode());
                    plan.setPlanType(inAppPlans.get(i).getPlanType());
                    plan.setPlanAmount(inAppPlans.get(i).getPlanAmount());
                    plan.setPlanAppStoreId(inAppPlans.get(i).getPlanAppStoreId());
                    plans.add(plan);
                }
                // Billing setup starts only after plans exist, because the inventory listener
                // looks up purchases by each plan's store id.
                setupBilling();

            } catch (Exception e) {

            }
        }

        @Override
        public void onError(Throwable e) {
            // A null message is replaced by fixed text, and for a RetrofitError the kind name is
            // appended. For example, "timeout" from a network failure becomes "timeout error kind:
            // NETWORK".
            String errorMsg = e.getMessage() == null ? "Server has returned HTTP 500 error" : e.getMessage();
            if (e instanceof RetrofitError) {
                // Here you'd get the kind of specific error
                RetrofitError retrofitError = (RetrofitError) e;
                errorMsg += " error kind: " + retrofitError.getKind().name();
            }
        }

        @Override
        public void onCompleted() {
            Log.d("Api ", "**** send response");
        }
    };
    ConnectivityReceiver.ConnectivityListener purchaseUpdateListener = new ConnectivityReceiver.ConnectivityListener() {
        @Override
        public void onConnectivityChanged() {
            // Called by purchaseReceiver when a purchase-update broadcast arrives. It queries
            // inventory again so the flags follow purchases made outside this flow. The helper
            // throws if another async operation is still running.
            Log.d("WelleRen-IAP", "Received broadcast notification. Querying inventory.");
            try {
                billingHelper.queryInventoryAsync(inventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                reportError("Error querying inventory. Another async operation in progress.");
            }
        }
    };
    IabHelper.OnQueryInventoryFinishedListener inventoryListener = new IabHelper.OnQueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d("WelleRen-IAP", "Query inventory finished.");
            // The helper can be null if the query finishes before it is set, so the callback
            // returns without touching state.
            if (billingHelper == null) return;
            if (result.isFailure()) {
                reportError("Failed to query inventory: " + result);
                return;
            }
            // ownedSku and autoRenewing are cleared before the scan so that a plan which stopped
            // renewing is not kept. subscribed is not cleared here.
            ownedSku = "";
            autoRenewing = false;
            Purchase gasPurchase;
            // Walks plans in order, and the first owned purchase makes subscribed true. The loop
            // stops at the first auto-renewing purchase. With plans [monthly, yearly] and only
            // yearly owned and renewing: i=0 finds nothing, then i=1 sets subscribed, ownedSku =
            // yearly's plan code and autoRenewing = true.
            for (int i = 0; i < plans.size(); i++) {
                gasPurchase = inventory.getPurchase(plans.get(i).getPlanAppStoreId());
                if (!subscribed) {
                    subscribed = gasPurchase != null &&
                            verifyPurchase(gasPurchase);
                }
                if (gasPurchase != null && gasPurchase.isAutoRenewing()) {
                    ownedSku = plans.get(i).getPlanCode();
                    autoRenewing = true;
                    break;
                }
            }
            Log.d("WelleRen-IAP", "Initial inventory query finished; enabling main UI.");
        }
    };
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (billingHelper == null) return;

            // On failure the user sees the payment-failed string, and analytics gets the numeric
            // response code turned into a string by appending "".
            if (result.isFailure()) {
                reportError(getActivity().getResources().getString(R.string.failed_to_make_payment));
                sendUpgradeFailureAnalytics(result.getResponse() + "");
                return;
            } else if (!verifyPurchase(purchase)) {
                reportError("Error purchasing. Authenticity verification failed.");
                sendUpgradeFailureAnalytics("Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d("WelleRen-IAP", "Purchase successful.");
            // Only these two SKUs go to the server; any other SKU is logged to analytics with no
            // dialog. The SKU is upper-cased for the plan type, so "androidmonthly" is sent as
            // "ANDROIDMONTHLY".
            if (purchase.getSku().equals("androidmonthly") || purchase.getSku().equals("androidyearly")) {
                Log.d("WelleRen-IAP", "Subscription purchased.");
                ProcessInAppPurchase inAppPurchase = new ProcessInAppPurchase();
                inAppPurchase.setPlanType(purchase.getSku().toUpperCase());
                purchasedPlanType = purchase.getSku().toUpperCase();
                inAppPurchase.setDeviceType("ANDROID");
                // The receipt carries the purchase's original JSON and its signature, so the
                // server can check them.
                inAppPurchase.setReceipt(purchase.getOriginalJson(), purchase.getSignature());
                processPurchase(inAppPurchase);
                // The local flags change as soon as the server request starts, before its reply,
                // so a later showPlanChoices already treats the user as subscribed.
                InAppSubscriptionManager.this.subscribed = true;
                InAppSubscriptionManager.this.autoRenewing = purchase.isAutoRenewing();
                ownedSku = purchase.getSku();
            } else {
                sendUpgradeFailureAnalytics("Error purchasing. Purchase item didn't match");
                return;
            }
        }
    };
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 0 and 1 are the row indices of the single-choice list, so only the first two plans
            // can be picked. BUTTON_POSITIVE is negative and so never clashes with a row index.
            // The negative button matches no branch and just closes the dialog.
            if (which == 0) {
                selectedSku = plans.get(0).getPlanAppStoreId();
            } else if (which == 1) {
                selectedSku = plans.get(1).getPlanAppStoreId();
            } else if (which == DialogInterface.BUTTON_POSITIVE) {

                // With no row tapped, this falls back to the first plan, which matches row 0 being
                // preselected in showPlanChoices.
                if (TextUtils.isEmpty(selectedSku)) {
                    selectedSku = plans.get(0).getPlanAppStoreId();
                }
                List<String> oldSkus = null;
                // oldSkus names the currently owned item when it differs from the selection, so
                // the flow treats it as the one being replaced. Otherwise oldSkus stays null.
                if (!TextUtils.isEmpty(ownedSku)
                        && !ownedSku.equals(selectedSku)) {
                    oldSkus = new ArrayList<>();
                    oldSkus.add(ownedSku);
                }
                Log.d("WelleRen-IAP", "Launching purchase flow for gas subscription.");
                try {
                    if (purchaseFinishedListener == null) {
                        Log.e("ouc", "is null");
                    }
                    // Launches a "subs" purchase with request code 10001 and an empty developer
                    // payload. The result comes back in purchaseFinishedListener.
                    billingHelper.launchPurchaseFlow(getActivity(), selectedSku, "subs", oldSkus, 10001, purchaseFinishedListener, "");
                } catch (IabHelper.IabAsyncInProgressException e) {
                    showMessageDialog("Failed to make request.. Please try again " + e.getMessage());
                }
                // The selection and pending values are cleared whether or not the launch threw, so
                // the next chooser starts empty.
                selectedSku = "";
                pendingSku = "";
                pendingPayload = "";
            }
        }
    };
    FragmentActivity activity;
    private Observer<ProcessInAppPurchase> processCallback = new Observer<ProcessInAppPurchase>() {
        @Override
        public void onNext(ProcessInAppPurchase inAppPurchases) {
            try {
                // The progress dialog shown by processPurchase is dismissed first. The app then
                // records the Android platform and paid user type, refreshes channels and thanks
                // the user.
                hideProgressDialog();
                App.getInstance().setPaymentPlatform("ANDROID");
                App.getInstance().setUserType("paid");

                App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), false, Boolean.valueOf(false));
                showThankYouDialog(getActivity().getResources().getString(R.string.thank_you_for_subscription));
            } catch (Exception ex) {

            }

        }

        @Override
        public void onError(Throwable e) {
            hideProgressDialog();
            // The message is built the same way as for plan loading. Because a RetrofitError gets
            // " error kind: ..." appended, the "PremiumAccount" and "ValidationError" cases match
            // only on an exact message. The validation and default cases show the same text.
            String errorMsg = e.getMessage() == null ? "Server has returned HTTP 500 error" : e.getMessage();
            if (e instanceof RetrofitError) {
                // Here you'd get the kind of specific error
                RetrofitError retrofitError = (RetrofitError) e;
                errorMsg += " error kind: " + retrofitError.getKind().name();
            }
            sendUpgradeFailureAnalytics(errorMsg);
            switch (errorMsg) {
                case "PremiumAccount":
                    showMessageDialog("You are a premium user but server returned 500");
                    break;
                case "ValidationError":
                    showMessageDialog(getActivity().getResources().getString(R.string.error_upgrade_subscription_failed));
                    break;
                default:
                    showMessageDialog(getActivity().getResources().getString(R.string.error_upgrade_subscription_failed));
            }
        }

        protected void hideProgressDialog() {
            DialogUtils.dismissDialog(getActivity(), progressDialogTag);
        }

        @Override
        public void onCompleted() {
            Log.d("Api ", "**** processIAP send response");
        }
    };

    /**
     * Plan loading starts during construction, so billingHelper becomes non-null later, once the
     * plans arrive.
     */
    public InAppSubscriptionManager(FragmentActivity activity) {
        this.activity = activity;
        this.plans = new ArrayList<>();
        this.loadPlans();
    }

    private FragmentActivity getActivity() {
        return this.activity;
    }

    private void setupBilling() {
        Log.d("WelleRen-IAP", "Creating IAB helper.");
        // A new helper is created on every call, and debug logging is turned on.
        billingHelper = new IabHelper(getActivity(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        billingHelper.enableDebugLogging(true);
        Log.d("WelleRen-IAP", "Starting setup.");
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d("WelleRen-IAP", "Setup finished.");

                // On failure an error dialog is shown and no receiver is registered, but
                // billingHelper keeps the new helper.
                if (!result.isSuccess()) {
                    reportError("Problem setting up in-app billing: " + result);
                    return;
                }

                if (billingHelper == null) return;

                // The receiver is registered only after setup succeeds. If setup fails,
                // purchaseReceiver stays null and unregisterPurchaseReceiver skips it.
                purchaseReceiver = new ConnectivityReceiver(purchaseUpdateListener);
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                getActivity().registerReceiver(purchaseReceiver, broadcastFilter);

                Log.d("WelleRen-IAP", "Setup successful. Querying inventory.");
                try {
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    reportError("Error querying inventory. Another async operation in progress. " + e.getMessage());
                }
            }
        });
    }

    private void showThankYouDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK closes the activity only when it is a SettingsActivity; anywhere else it just
                // dismisses the dialog.
                if (activity instanceof SettingsActivity) {
                    activity.finish();
                }
            }
        });
        bld.create().show();
    }

    /**
     * Asks the cache for a subscription under GET_IN_APP_KEY, with the repository's plan request
     * as the factory and plansCallback as the observer. If the cache throws
     * IllegalArgumentException, plans stay empty and billing is never set up, so onSubscribeClick
     * keeps showing the loading toast.
     */
    public void loadPlans() {
        try {
            plansSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(GET_IN_APP_KEY,
                    new Func0<Observable<List<InAppPlan>>>() {
                        @Override
                        public Observable<List<InAppPlan>> call() {
                            return createPlansObservable();
                        }

                        public Observable<List<InAppPlan>> createPlansObservable() {
                            return App.getInstance().getUserRepository().getInAppPlans();
                        }
                    },
                    plansCallback,
                    true
            );
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * The non-cancelable progress dialog is shown before the request. processCallback dismisses it
     * in both onNext and onError.
     */
    public void processPurchase(final ProcessInAppPurchase inAppPurchase) {
        try {
            Log.d("process", "****** processInAppDetails");
            showProgressDialog(getActivity().getString(R.string.please_wait));
            processSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(PROCESS_IN_APP_KEY,
                    new Func0<Observable<ProcessInAppPurchase>>() {
                        @Override
                        public Observable<ProcessInAppPurchase> call() {
                            return requestProcess();
                        }

                        public Observable<ProcessInAppPurchase> requestProcess() {
                            return App.getInstance().getUserRepository().processInAppPurchase(inAppPurchase);
                        }
                    },
                    processCallback,
                    true
            );
        } catch (IllegalArgumentException ex) {
        }
    }

    /**
     * Sends a "Subscription Upgrade Failed" tracking event with the user id and the message. The
     * observer ignores the outcome, so a tracking failure never reaches the user.
     */
    public void sendUpgradeFailureAnalytics(String message) {
        AnalyticsPropertiesUpgradeSubscription properties =
                new AnalyticsPropertiesUpgradeSubscription(App.getInstance().getAccountManager().getUserId(), message);
        App.getInstance().getUserRepository().trackSubscriptionUpgrade(new SubscriptionUpgradeBody("Subscription Upgrade Failed", App.getInstance().getAccountManager().getUserId(), properties), new Observer<Object>() {
            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onCompleted() {
                Log.d("Subscription Upgrade", "Failed onCompleted: ");
            }
        });
    }

    public void showPlanChoices(List<InAppPlan> plans) {

        // Users already marked paid get cancellation instructions instead of the chooser. The
        // check on billingHelper below relies on onSubscribeClick having confirmed it is non-null.
        if (App.getInstance().getUserType().equals("paid")) {
            showMessageDialog(getActivity().getResources().getString(R.string.setting_cancel_subscription_procedure));
            return;
        }

        if (!billingHelper.subscriptionsSupported()) {
            reportError("Subscriptions not supported on your device yet. Sorry!");
            return;
        }


        // Builds one row per plan, with English labels when language index 0 is active and Spanish
        // labels otherwise. A "yearly" plan becomes capitalize("Annual Plan") + "- $" + its
        // amount.
        final CharSequence[] items = new CharSequence[plans.size()];
        planCodes = new ArrayList<>();

        // A subscribed, auto-renewing user gets no chooser. The multiple-user message is shown
        // only when someone is logged in.
        if (subscribed && autoRenewing) {
            if (App.getInstance().getAccountManager().isLoggedIn()) {
                showThankYouDialog(getActivity().getResources().getString(R.string.multiple_user_error_ias));
            }
            return;
        }

        for (int i = 0; i < plans.size(); i++) {
            if (App.getInstance().getCurrentLanguage().getIndex() == 0) {
                String planType = plans.get(i).getPlanType();
                if (planType.equalsIgnoreCase("yearly")) {
                    planType = "Annual Plan";
                } else if (planType.equalsIgnoreCase("monthly")) {
                    planType = "Month-to-Month";
                }
                items[i] = StringUtility.capitalize(planType) + "- $" + plans.get(i).getPlanAmount();
            } else {
                String planType = plans.get(i).getPlanType();
                if (planType.equalsIgnoreCase("yearly")) {
                    planType = "Plan Annual";
                } else if (planType.equalsIgnoreCase("monthly")) {
                    planType = "Mes a Mes";
                }
                items[i] = StringUtility.capitalize(planType) + "- $" + plans.get(i).getPlanAmount();
            }
            planCodes.add(i, plans.get(i).getPlanCode());
        }

        // The chooser opens with row 0 preselected. Subscribed users whose plan does not renew get
        // renewal instructions instead, and renewing subscribers never reach this point.
        if (!subscribed) {
            AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
            bld.setTitle(R.string.subscription_period_prompt).setSingleChoiceItems(items, 0, dialogClickListener)
                    .setPositiveButton(R.string.subscription_prompt_continue, dialogClickListener)
                    .setNegativeButton(R.string.subscription_prompt_cancel, dialogClickListener);
            bld.create().show();
        } else {
            if (!autoRenewing) {
                showMessageDialog(getActivity().getResources().getString(R.string.setting_cancel_subscription_procedure_renew));
            }
        }
    }

    /**
     * The inventory loop and purchaseFinishedListener both call this. Since it returns true, a
     * purchase being present is enough for them.
     */
    boolean verifyPurchase(Purchase purchase) {
        // The payload is read but not checked; every purchase is accepted
        purchase.getDeveloperPayload();
        return true;
    }

    /**
     * Unregisters the purchase update receiver if it was registered.
     */
    public void unregisterPurchaseReceiver() {
        // Exceptions from unregistering are logged instead of thrown. Android throws, for example,
        // when the receiver is no longer registered.
        try {
            if (purchaseReceiver != null) {
                getActivity().unregisterReceiver(purchaseReceiver);
            }
        } catch (Exception ex) {
            Log.e("TAG", "Error :: " + ex.getMessage());
        }
    }

    protected void showProgressDialog(String message) {
        ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(message);
        // Not cancelable, so the user waits until processCallback dismisses it.
        progressDialogFragment.setCancelable(false);
        DialogUtils.showDialog(getActivity(), progressDialogFragment, progressDialogTag);
    }

    public void onSubscribeClick() {
        // billingHelper is set only after the plans have loaded. Until then the user gets a toast
        // asking them to try again.
        if (billingHelper != null) {
            showPlanChoices(plans);
        } else {
            Toast.makeText(getActivity(), "Loading..please try again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every billing error goes to the same single-button message dialog.
     */
    void reportError(String message) {
        showMessageDialog(message);
    }

    void showMessageDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

}
