/*
 * Collects credit-card and billing details and, depending on App.isFreeOrComp(), either upgrades
 * the subscription or replaces the card through the user repository. Both paths build and validate
 * the same CreditCardRequestBody. Each then runs its request through the app's observable cache
 * under its own key ("KEY_UPGRADE_SUBSCRIPTION" or "KEY_CHANGE_CREDIT_CARD"), with its own
 * observer, subscription field and release method. The same isFreeOrComp() check picks the title,
 * the help text, the submit path, and which key onPause releases and onResume reattaches. If the
 * mode changed while the screen was open, pause and resume would act on a different key from the
 * one submitted. The state spinner is filled by a CursorLoader over the states URI.
 */
package com.welleren.android.client3.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.dialogs.DatePickerDialogFragment;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.rest.model.request_bodies.CreditCardRequestBody;
import com.welleren.android.client3.utils.DateFormats;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.InputValidator;
import com.welleren.android.client3.utils.RegionCursorAdapter;

import retrofit.RetrofitError;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;

public class CreditCardFragment extends SettingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnFocusChangeListener, DatePickerDialogFragment.DateSetListener {
    /**
     * Starts with no cursor; onLoadFinished swaps the states cursor in and onLoaderReset swaps it
     * out again.
     */
    private RegionCursorAdapter stateAdapter;

    @Override
    protected int getTitleResId() {
        // Read when SettingBaseFragment builds the view, so the title reflects the mode at that
        // moment.
        return App.getInstance().isFreeOrComp() ? R.string.setting_upgrade_subscription : R.string.setting_change_credit_card;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.setting_change_credit_card;
    }

    /**
     * The spinner stays disabled until onLoadFinished delivers the states cursor, so no state can
     * be picked before the list has loaded.
     */
    private void initStateSpinner(View rootView) {
        stateSpinner = (Spinner) rootView.findViewById(R.id.spinner_states);

        stateAdapter = new RegionCursorAdapter(getActivity(), null,
                2, RegionCursorAdapter.RegionType.STATE);
        stateSpinner.setAdapter(stateAdapter);
        stateSpinner.setEnabled(false);

        getLoaderManager().initLoader(3, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads _id, code and name for every row of the states URI, with no selection and no sort
        // order.
        String[] projection = {"_id", "code", "name"};
        return new CursorLoader(getActivity(), DataContentProvider.statesUri,
                projection, null, null, null);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases the cursor, following the
        // LoaderManager contract.
        stateAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        stateAdapter.swapCursor(cursor);
        stateSpinner.setEnabled(true);
    }

    private TextView expirationDateView;
    private EditText nameField;
    private EditText numberField;
    private EditText billingAddressField;
    private EditText cvvField;
    private Spinner stateSpinner;
    private EditText cityField;
    private EditText zipcodeField;
    private Button submitButton;
    /**
     * Only one of the two subscriptions is used in a given mode; each holds this fragment's
     * attachment to its cached request and is nulled on release.
     */
    private Subscription upgradeSubscription;
    private Subscription changeCardSubscription;

    private void setupEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener(this);
    }

    /**
     * onNext ignores the response; success is decided only by completion, which clears the cache
     * entry, shows a toast and pops this fragment.
     */
    private Observer<Object> changeCardObserver = new Observer<Object>() {
        @Override
        public void onCompleted() {
            releaseChangeCardSubscription(true);
            hideProgress();
            Toast.makeText(getActivity(),
                    R.string.setting_change_credit_card_success_toast,
                    Toast.LENGTH_LONG).show();

            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onError(Throwable e) {
            releaseChangeCardSubscription(true);
            hideProgress();
            String log = e.getMessage() == null ? "Server has returned HTTP 500 error" : e.getMessage();
            if (e instanceof RetrofitError) {
                log += " error kind: " + ((RetrofitError) e).getKind().name();
            }
            // Whatever the error type, the user sees error_unable_change_credit_card.
            showErrorRes(R.string.error_unable_change_credit_card);
        }

        @Override
        public void onNext(Object c) {
            // success - handled in onCompleted
        }
    };

    /**
     * Called from onPause in card-change mode; false keeps the cache entry so onResume can
     * reattach.
     */
    protected void unsubscribeChangeCreditCard() {
        AppLog.debug("- unSubscribeChangeCreditCard");
        releaseChangeCardSubscription(false);
    }

    /**
     * true, from the observer callbacks, also removes the "KEY_CHANGE_CREDIT_CARD" cache entry;
     * false only unsubscribes. Nulling the field makes a second call do nothing.
     */
    private void releaseChangeCardSubscription(boolean unsubscribeOnHelper) {
        AppLog.debug("- unSubscribeChangeCreditCard: " + unsubscribeOnHelper);
        if (unsubscribeOnHelper) {
            App.getInstance().getObservableCache().removeCached("KEY_CHANGE_CREDIT_CARD");
        }
        if (changeCardSubscription != null) {
            AppLog.debug("- unSubscribeChangeCreditCard unSubscribeChangeCreditCard.unsubscribe(): " + unsubscribeOnHelper);
            changeCardSubscription.unsubscribe();
            changeCardSubscription = null;
        }
    }

    /**
     * Validation runs inside buildCreditCardRequest before the progress dialog appears. A failed
     * check raises IllegalArgumentException, whose message is shown. The validated body is
     * captured as final by the request factory.
     */
    private void submitChangeCreditCard() {
        try {
            final CreditCardRequestBody body = buildCreditCardRequest();
            showProgress(getString(R.string.please_wait));

            changeCardSubscription = App.getInstance().getObservableCache().getOrCreateSubscription("KEY_CHANGE_CREDIT_CARD", new Func0<Observable<Object>>() {
                @Override
                public Observable<Object> call() {
                    return App.getInstance().getUserRepository().changeCreditCard(body);
                }
            }, changeCardObserver, false);
        } catch (IllegalArgumentException e) {
            hideProgress();
            showErrorMessage(e.getMessage());
        }
    }

    /**
     * Upgrade counterpart of changeCardObserver. Completion clears the "KEY_UPGRADE_SUBSCRIPTION"
     * entry, pops the back stack, shows a toast and tells a SubscriptionUpgradeListener, if
     * findListener returns one.
     */
    private Observer<Object> upgradeObserver = new Observer<Object>() {
        @Override
        public void onCompleted() {
            releaseUpgradeSubscription(true);
            hideProgress();

            // pop the whole back stack
            getActivity().getSupportFragmentManager().popBackStack(null, 1);
            Toast.makeText(getActivity(),
                    R.string.setting_upgrade_subscription_success_toast,
                    Toast.LENGTH_LONG).show();

            // notify the listener about the upgrade
            SubscriptionUpgradeListener listener = findListener(SubscriptionUpgradeListener.class);
            // With no listener found, nobody beyond the toast learns of the upgrade.
            if (listener != null) {
                listener.onSubscriptionUpgraded(CreditCardFragment.this);
            }
        }

        @Override
        public void onError(Throwable e) {
            releaseUpgradeSubscription(true);
            hideProgress();
            String log = e.getMessage() == null ? "Server has returned HTTP 500 error" : e.getMessage();
            if (e instanceof RetrofitError) {
                log += " error kind: " + ((RetrofitError) e).getKind().name();
            }
            // Every failure maps to the one upgrade-failed message.
            showErrorRes(R.string.error_upgrade_subscription_failed);
        }

        @Override
        public void onNext(Object c) {
            // success - handled in onCompleted
        }
    };

    protected void unsubscribeUpgradeSubscription() {
        AppLog.debug("- unSubscribeUpgradeSubscription");
        releaseUpgradeSubscription(false);
    }

    /**
     * Same cleanup as releaseChangeCardSubscription, for the upgrade key and field.
     */
    private void releaseUpgradeSubscription(boolean unsubscribeOnHelper) {
        AppLog.debug("- unSubscribeUpgradeSubscription: " + unsubscribeOnHelper);
        if (unsubscribeOnHelper) {
            App.getInstance().getObservableCache().removeCached("KEY_UPGRADE_SUBSCRIPTION");
        }
        if (upgradeSubscription != null) {
            AppLog.debug("- unSubscribeUpgradeSubscription unSubscribeUpgradeSubscription.unsubscribe(): " + unsubscribeOnHelper);
            upgradeSubscription.unsubscribe();
            upgradeSubscription = null;
        }
    }

    /**
     * Same flow as submitChangeCreditCard, but with the upgrade key, observer and repository call.
     */
    private void submitUpgradeSubscription() {
        try {
            final CreditCardRequestBody body = buildCreditCardRequest();
            showProgress(getString(R.string.please_wait));

            upgradeSubscription = App.getInstance().getObservableCache().getOrCreateSubscription("KEY_UPGRADE_SUBSCRIPTION", new Func0<Observable<Object>>() {
                @Override
                public Observable<Object> call() {
                    return App.getInstance().getUserRepository().upgradeSubscription(body);
                }
            }, upgradeObserver, false);
        } catch (IllegalArgumentException e) {
            hideProgress();
            showErrorMessage(e.getMessage());
        }
    }

    /**
     * Reads every field and takes the state code from the tag of the spinner's selected view, then
     * validates and builds the body from the raw strings. The expiry is sent as the displayed
     * text, while validation uses DateFormats.parseMonthYear of that same text.
     */
    private CreditCardRequestBody buildCreditCardRequest() {
        Editable name = nameField.getText();
        Editable number = numberField.getText();
        Editable billingAddress = billingAddressField.getText();
        Editable cvv = cvvField.getText();
        CharSequence date = expirationDateView.getText();
        Editable city = cityField.getText();
        Editable zipcode = zipcodeField.getText();

        View selectedStateView = stateSpinner.getSelectedView();
        Object stateTag = selectedStateView == null ? null : selectedStateView.getTag();
        CreditCardRequestBody requestBody;
        String state;
        // With no selected view or no tag, state becomes "", which then fails the 1 to 80 length
        // check with the check_state message.
        state = stateTag == null ? "" : stateTag.toString();

        // validateCreditCardForm has only a true return, and a failed check leaves this method by
        // exception, so callers get either a body or an IllegalArgumentException.
        if (validateCreditCardForm(name.toString(), number.toString(), billingAddress.toString(), cvv.toString(),
                DateFormats.parseMonthYear(date.toString()), city.toString(), state, zipcode.toString())) {
            requestBody = new CreditCardRequestBody(number.toString(),
                    name.toString(), date.toString(), cvv.toString(),
                    billingAddress.toString(), city.toString(), state,
                    zipcode.toString());
        } else {
            requestBody = null;
        }
        return requestBody;
    }

    /*
     * Validate credit card form fields using InputValidator; a failed check throws IllegalArgumentException
     */
    private boolean validateCreditCardForm(String ccName, String ccNumber, String ccAddress, String cvv, long date, String city, String state, String zipcode) {
        // The first failing check decides the message, and the checks run in this order: name,
        // number, CVV, expiry, city, state, zip code, billing address. The address comes last even
        // though it is the third argument. For example, a valid name and number with an empty CVV
        // fails at the CVV length check, which needs 3 to 4 characters.
        InputValidator.requireTextLength(ccName, R.string.login_msg_fill_cc_name, 1, 128);
        InputValidator.requireTextCharsLoose(ccName, R.string.login_msg_check_cc_name);

        InputValidator.requireTextLength(ccNumber, R.string.login_msg_fill_cc_number, 14, 16);
        InputValidator.requireCardNumber(ccNumber, R.string.login_msg_check_cc_number);

        InputValidator.requireTextLength(cvv, R.string.login_msg_fill_cc_cvv, 3, 4);
        // The CVV is checked against the card number, so whether it passes can depend on the
        // number entered.
        InputValidator.requireCvv(cvv, ccNumber, R.string.login_msg_check_cc_cvv);

        // The expiry is only required here to parse to a positive value.
        InputValidator.requirePositive(date, R.string.login_msg_check_cc_expiration_date);

        InputValidator.requireTextLength(city, R.string.login_msg_check_city, 1, 80);
        InputValidator.requireSafeTextAlt(city, R.string.login_msg_check_city);

        InputValidator.requireTextLength(state, R.string.login_msg_check_state, 1, 80);
        InputValidator.requireSafeTextCheck(state, R.string.login_msg_check_state);

        // The zip code must be exactly 5 characters, so "9021" or "902101" fails before
        // requireZipCode runs.
        InputValidator.requireTextLength(zipcode, R.string.login_msg_fill_zipcode, 5, 5);
        InputValidator.requireZipCode(zipcode, R.string.login_msg_check_zipcode);

        InputValidator.requireTextLength(ccAddress, R.string.login_msg_fill_cc_billing_address, 1, 80);
        InputValidator.requireSafeText(ccAddress, R.string.login_msg_check_cc_billing_address);
        return true;
    }

    /**
     * Validates only the field that just lost focus and shows the first failure as an error on a
     * field. The rules are mostly those of validateCreditCardForm, but city and zip code use
     * requireNonEmptyWithLength and the date only needs to be non-empty.
     */
    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        if (!hasFocus && focusedView instanceof EditText) {
            EditText editText = (EditText) focusedView;
            // reset error message
            editText.setError(null);
            // validate field on loose focus
            String text = editText.getText().toString();
            try {
                switch (focusedView.getId()) {
                    case R.id.credit_card_name: // name on credit card
                        InputValidator.requireTextLength(text,
                                R.string.login_msg_fill_cc_name, 1, 128);
                        InputValidator.requireTextCharsLoose(text,
                                R.string.login_msg_check_cc_name);
                        break;
                    case R.id.credit_card_number: // credit card number
                        InputValidator.requireTextLength(text,
                                R.string.login_msg_fill_cc_number, 14, 16);
                        InputValidator.requireCardNumber(text,
                                R.string.login_msg_check_cc_number);
                        // Leaving the number field also rechecks a CVV already entered, because
                        // its validity depends on the number; an empty CVV is left for its own
                        // check.
                        if (!cvvField.getText().toString().isEmpty()) {
                            InputValidator.requireCvv(cvvField.getText().toString(), numberField
                                            .getText().toString(),
                                    R.string.login_msg_check_cc_cvv);
                        }
                        break;
                    case R.id.credit_card_cvv: // cvv
                        InputValidator.requireTextLength(text,
                                R.string.login_msg_fill_cc_cvv, 3, 4);
                        InputValidator.requireCvv(text, numberField.getText()
                                        .toString(),
                                R.string.login_msg_check_cc_cvv);
                        break;
                    case R.id.credit_card_expiration_date: // date
                        InputValidator.requireNonEmpty(text,
                                R.string.login_msg_check_cc_expiration_date);
                        break;
                    case R.id.credit_card_billing_address: // billing address
                        InputValidator.requireTextLength(text,
                                R.string.login_msg_fill_cc_billing_address, 1,
                                80);
                        InputValidator.requireSafeText(text,
                                R.string.login_msg_check_cc_billing_address);
                        break;
                    case R.id.city: // city
                        InputValidator.requireNonEmptyWithLength(text,
                                R.string.login_msg_fill_city, 1, 80);
                        break;
                    case R.id.zipcode: // zipcode
                        InputValidator.requireNonEmptyWithLength(text,
                                R.string.login_msg_fill_zipcode, 5, 5);
                        break;
                }
            } catch (IllegalArgumentException e) {
                // number focus lose should also check cvv field
                if (e.getMessage().equalsIgnoreCase(
                        getString(R.string.login_msg_check_cc_cvv))
                        && editText.equals(numberField)) {
                    // A CVV mismatch found while leaving the number field is shown on the CVV
                    // field. Every other message goes on the field that lost focus, including a
                    // CVV failure raised by the CVV field itself.
                    cvvField.setError(e.getMessage());
                } else {
                    editText.setError(e.getMessage());
                }
            }
        }
    }

    /**
     * Interface for communication about subscription upgrade via fragment
     */
    public interface SubscriptionUpgradeListener {
        /**
         * Called after a successful upgrade, with this fragment, once the back stack has been
         * popped.
         */
        void onSubscriptionUpgraded(CreditCardFragment fragment);
    }

    @Override
    public void onDateSelected(DatePickerDialogFragment dlg, long selectedDateInMills) {
        // Stores the chosen date as month-year text; buildCreditCardRequest later parses this same
        // text back with DateFormats.parseMonthYear.
        expirationDateView.setText(DateFormats.formatMonthYear(selectedDateInMills));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases only the subscription of the current mode and keeps its cache entry.
        if (App.getInstance().isFreeOrComp()) {
            unsubscribeUpgradeSubscription();
        } else {
            unsubscribeChangeCreditCard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("- ON RESUME -");
        if (!App.getInstance().isFreeOrComp()) {
            // Reattaches to a card change still cached from before a pause. If nothing is cached
            // but the progress dialog is up, the dialog is hidden, since no request is left to
            // close it.
            changeCardSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_CHANGE_CREDIT_CARD", changeCardObserver, false);
            if (changeCardSubscription == null && DialogUtils.isDialogShowing(getActivity(), progressDialogTag)) {
                hideProgress();
            }
        } else {
            upgradeSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_UPGRADE_SUBSCRIPTION", upgradeObserver, false);
            if (upgradeSubscription == null && DialogUtils.isDialogShowing(getActivity(), progressDialogTag)) {
                hideProgress();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In upgrade mode the help text above the form is replaced with the upgrade hint.
        if (App.getInstance().isFreeOrComp()) {
            TextView message = (TextView) view.findViewById(R.id.change_credit_card_message);
            message.setText(R.string.setting_hint_credit_card_help_upgrade);
        }

        expirationDateView = (TextView) view.findViewById(R.id.credit_card_expiration_date);
        expirationDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity act = getActivity();
                // The tag check stops a second picker from opening on repeated taps;
                // setTargetFragment links the dialog to this fragment, which implements its
                // DateSetListener.
                if (!DialogUtils.isDialogShowing(act, "dialog_date_picker")) {
                    DatePickerDialogFragment df = DatePickerDialogFragment.newInstance(true, -1L);
                    df.setTargetFragment(CreditCardFragment.this, 0);
                    DialogUtils.showDialog(act, df, "dialog_date_picker");
                }
            }
        });
        nameField = (EditText) view.findViewById(R.id.credit_card_name);
        setupEditText(nameField);
        numberField = (EditText) view.findViewById(R.id.credit_card_number);
        setupEditText(numberField);
        billingAddressField = (EditText) view.findViewById(R.id.credit_card_billing_address);
        setupEditText(billingAddressField);
        cvvField = (EditText) view.findViewById(R.id.credit_card_cvv);
        setupEditText(cvvField);
        cityField = (EditText) view.findViewById(R.id.city);
        setupEditText(cityField);
        zipcodeField = (EditText) view.findViewById(R.id.zipcode);
        setupEditText(zipcodeField);

        submitButton = (Button) view.findViewById(R.id.btn_submit_form);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The mode is checked again on each click to choose between upgrade and card
                // change.
                if (App.getInstance().isFreeOrComp()) {
                    submitUpgradeSubscription();
                } else {
                    submitChangeCreditCard();
                }
            }
        });

        initStateSpinner(view);
    }
}
