/*
 * Runs a contact form with name, email-or-mobile and message fields, a country spinner filled from
 * a content-provider loader, and an interest spinner. On submit, buildRequestBody validates the
 * fields in order and throws IllegalArgumentException at the first failure; submitForm then shows
 * inline error labels. A valid body starts a request through the app-wide observable cache under
 * one string key, and the result goes to contactUsCallback. onPause detaches without dropping the
 * cache entry, and onResume reattaches with the same key and observer; completion or error drops
 * the entry. The host activity must implement ContactUsListener, which is notified after a
 * successful send unless SplashActivity.isSuper is set, in which case the fragment pops itself off
 * the back stack.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.rest.model.request_bodies.ContactUsRequestBody;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.FilterableArrayAdapter;
import com.welleren.android.client3.utils.InputValidator;
import com.welleren.android.client3.utils.RegionCursorAdapter;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;
import retrofit.RetrofitError;

public class ContactUsFragment extends SettingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnFocusChangeListener {
    /**
     * These are the interest labels offered when SplashActivity.isSuper is false. The full array
     * below adds a third label and is used in super mode.
     */
    private static final int[] interestIdsShort = {
            R.string.interest_1,
            R.string.interest_2,
    };
    private static final int[] interestIdsFull = {
            R.string.interest_1,
            R.string.interest_2,
            R.string.interest_3
    };
    /**
     * These inline error labels sit under the message, email-or-mobile and name fields. submitForm
     * shows them and scrolls scrollView to bring them into view.
     */
    TextView contactErrorText,emailErrorText, nameErrorText;
    ScrollView scrollView;


    private Spinner countrySpinner, interestSpinner;
    private Button submitButton;
    private EditText nameField, emailOrMobileField, telephoneField, messageField;
    /**
     * This cursor adapter starts with no cursor. It gets its rows only through onLoadFinished and
     * loses them in onLoaderReset.
     */
    private RegionCursorAdapter countryAdapter;
    /**
     * Holds the subscription to the cached contact-us request, or null when none is attached. It
     * is set on submit and in onResume, and unsubscribeContactUs releases it and sets it back to
     * null.
     */
    private Subscription contactUsSubscription;
    /**
     * The host activity, captured in onAttach. Its callback runs after a successful send outside
     * super mode.
     */
    ContactUsListener listener;

    /**
     * This key must match the one used by removeCached in unsubscribeContactUs and by
     * subscribeCached in onResume. Renaming one of them without the others breaks resuming after a
     * pause.
     */
    private Subscription subscribeContactUs(final ContactUsRequestBody body) {
        // Passes three things to the app cache: the key, a factory for the request observable, and
        // contactUsCallback. The returned subscription is the one that unsubscribeContactUs later
        // releases.
        return App.getInstance().getObservableCache()
                .getOrCreateSubscription("KEY_CONTACT_US_REQUEST",
                        new Func0() {
                            public Observable<Object> createObservable() {
                                return App.getInstance()
                                        .getUserRepository()
                                        .sendContactUs(body);
                            }

                            @Override
                            public Object call() {
                                return createObservable();
                            }
                        },
                        contactUsCallback, false);
    }

    /**
     * The same observer instance is passed both on submit and on resume, so a request that is
     * reattached after a pause still reports here.
     */
    Observer<Object> contactUsCallback = new Observer<Object>() {
        // The response payload is ignored. Only completion or an error changes the UI.
        @Override
        public void onNext(Object o) {
        }

        @Override
        public void onError(Throwable error) {
            // Drops the cache entry and this subscription before the progress dialog closes and
            // the error is shown.
            unsubscribeContactUs(true);
            hideProgress();
            Log.i("ineerror", "" + error.getMessage());
            // Only Retrofit failures show a message. Any other throwable just ends the progress
            // dialog.
            if (error instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError) error;
                int errorRes;
                // Chooses the message from the failure kind. For example, a NETWORK kind, where no
                // response arrived, shows the no-connection text, and a kind outside the four
                // listed falls back to the generic text.
                switch (retrofitError.getKind()) {
                    case CONVERSION:
                        errorRes = R.string.please_check_your_input_fields;
                        break;
                    case NETWORK:
                        errorRes = R.string.no_connection_error;
                        break;
                    case HTTP:
                        errorRes = R.string.http_error;
                        break;
                    case UNEXPECTED:
                        errorRes = R.string.unexpected_error;
                        break;
                    default:
                        errorRes = R.string.something_is_wrong;
                        break;
                }
                showErrorRes(errorRes);
            }

        }

        @Override
        public void onCompleted() {
            unsubscribeContactUs(true);
            hideProgress();
            // Reads the country label from the row view the spinner has selected. The normalized
            // value is not stored, and the label is only logged.
            TextView tv = (TextView) countrySpinner.getSelectedView()
                    .findViewById(android.R.id.text1);
            normalizeCountry(tv.getText().toString());
            countrySpinner.setEnabled(true);
            Log.d("ContactUs", "onCompleted: " + tv.getText().toString());
            Toast.makeText(getActivity(), R.string.setting_contact_us_toast, Toast.LENGTH_LONG).show();
            // In super mode the fragment removes itself from the back stack. Otherwise the host
            // activity decides what happens next.
            if (SplashActivity.isSuper) {
                getActivity().getSupportFragmentManager().popBackStack();

            } else {
                listener.onContactUsSent();
            }
        }
    };

    /**
     * Turns string ids into text, keeping their order. A null array gives an empty list. The
     * fragment must be attached, because getActivity() supplies the Context.
     */
    private List<String> getInterestLabels(int[] interests) {
        Context ctx = getActivity();

        List<String> list = com.google.common.collect.Lists.newArrayList();
        if (interests != null) {
            for (int res : interests) {
                list.add(ctx.getString(res));
            }
        }
        return list;
    }

    private void setupCountrySpinner(View root) {
        countrySpinner = (Spinner) root.findViewById(R.id.spinner_countries);
        // The adapter starts with no cursor, and the content-observer flag makes it refresh its
        // rows when the provider's data changes.
        countryAdapter = new RegionCursorAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, RegionCursorAdapter.RegionType.COUNTRY);

        countrySpinner.setAdapter(countryAdapter);
        // The spinner stays disabled until onLoadFinished delivers rows. That method checks this
        // disabled state to make sure its preselection runs only once.
        countrySpinner.setEnabled(false);

        // Uses loader id 2 with this fragment as the callbacks. initLoader reuses an existing
        // loader with that id, for example after a configuration change, instead of querying
        // again.
        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * Makes the field focusable and sends its focus loss to onFocusChange for the per-field
     * checks.
     */
    private void enableFocusValidation(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener(this);
    }

    /**
     * With true, the request is also removed from the app cache; the completion and error handlers
     * pass true. With false, as from onPause, only this subscription is detached, so onResume can
     * find the entry under the same key.
     */
    private void unsubscribeContactUs(boolean clearCache) {
        AppLog.debug("- unSubscribeContactUs: " + clearCache);
        if (clearCache) {
            App.getInstance().getObservableCache().removeCached("KEY_CONTACT_US_REQUEST");
        }
        if (contactUsSubscription != null) {
            AppLog.debug("- mContactUsSubscription mContactUsSubscription.unsubscribe(): " + clearCache);
            contactUsSubscription.unsubscribe();
            contactUsSubscription = null;
        }
    }

    /**
     * Returns the label unchanged. Both the request body and the completion handler pass their
     * country text through it.
     */
    private String normalizeCountry(String country) {

        return country;
    }

    /**
     * Hides the three inline errors, shows progress and then builds the body. An
     * IllegalArgumentException from validation closes the progress dialog and runs the
     * inline-error logic below instead of sending anything.
     */
    private void submitForm() {
        contactErrorText.setVisibility(View.GONE);
        nameErrorText.setVisibility(View.GONE);
        emailErrorText.setVisibility(View.GONE);
        try {
            showProgress(getString(R.string.please_wait));
            ContactUsRequestBody body = buildRequestBody();
            if (body != null) {
                contactUsSubscription = subscribeContactUs(body);
            }
        } catch (IllegalArgumentException e) {
            hideProgress();
            // The toast shows the exception's message, which comes from the first check that
            // failed.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            // The inline labels are worked out again from the raw field text, whichever check
            // threw. Each branch scrolls, and the last scroll wins. For example, if the message is
            // empty and the name is also empty, the view ends up at the top.
            if(messageField.getText().toString().equals("")) {
                contactErrorText.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, scrollView.getBottom());
            }
            if(nameField.getText().toString().equals("")) {
                nameErrorText.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, scrollView.getTop());
            }    if(emailOrMobileField.getText().toString().equals(""))
            {
                emailErrorText.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, scrollView.getTop());
            }
            else if(!emailOrMobileField.getText().toString().matches("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
            {
                if(!emailOrMobileField.getText().toString().matches("[0-9]+") && emailOrMobileField.length() > 12 && emailOrMobileField.length() < 10)
                {
                    emailErrorText.setVisibility(View.VISIBLE);
                }
                // Any text that fails the email pattern, including input made only of digits, gets
                // the email-or-mobile error text and scrolls the view to the top.
                emailErrorText.setText(getString(R.string.error_invalid_email_mobile_number));
                emailErrorText.setVisibility(View.VISIBLE);
                scrollView.scrollTo(0, scrollView.getTop());

            }


        }
    }

    /**
     * Validates the trimmed name, email-or-mobile and message, then checks the country selection,
     * and stops at the first failure by throwing IllegalArgumentException. The trimmed values are
     * the ones sent.
     */
    private ContactUsRequestBody buildRequestBody() {
        String name = nameField.getText().toString().trim();
        String emailOrMobile = emailOrMobileField.getText().toString().trim();
        String message = messageField.getText().toString().trim();
        InputValidator.requireTextLength(name, R.string.login_msg_fill_first_name, 1, 41);
        InputValidator.requireTextChars(name, R.string.login_msg_incorrect_first_name);

            // There are two length checks with different messages. The first, with bounds 1 and
            // 50, reports empty input; the second, with bounds 6 and 50, reports an incorrect
            // email.
            InputValidator.requireTextLength(emailOrMobile, R.string.email_is_empty, 1, 50);
            InputValidator.requireTextLength(emailOrMobile,R.string.login_msg_incorrect_email, 6, 50);
            // The value is accepted if either the email check or the phone check passes. On
            // failure the inline label is set here before the throw, and submitForm's catch sets
            // it again.
            if(!InputValidator.isValidEmail(emailOrMobile)) {
              if(!InputValidator.isValidPhone(emailOrMobile))
              {
                  emailErrorText.setText(getString(R.string.error_invalid_email_mobile_number));
                  emailErrorText.setVisibility(View.VISIBLE);
                  throw new IllegalArgumentException(getString(R.string.login_msg_incorrect_email));
              }
                else{
                  // INVISIBLE hides the label but keeps its space in the layout, unlike the GONE
                  // that submitForm uses.
                  emailErrorText.setVisibility(View.INVISIBLE);
              }
            } else
            {

                emailErrorText.setVisibility(View.INVISIBLE);
            }

            InputValidator.requireTextLength(message, R.string.login_msg_fill_message, 1, 1000);

        // getSelectedView returns null while no country row is selected, for example before the
        // loader has delivered any rows.
        View selectedCountry = countrySpinner.getSelectedView();
        if (selectedCountry == null) {
            throw new IllegalArgumentException(getString(R.string.please_check_your_input_fields));
        }
        TextView tv = (TextView) selectedCountry.findViewById(android.R.id.text1);

        // Language index 0 maps to "en", and every other index maps to "es".
        String language = App.getInstance().getCurrentLanguage().getIndex() == 0 ? "en" : "es";

        // The third argument is passed as null. The interest is sent as its displayed label text,
        // not as a resource id.
        return new ContactUsRequestBody(
                name,
                emailOrMobile,
                null,
                normalizeCountry(tv.getText().toString()),
                interestSpinner.getSelectedItem().toString(),
                message,
                language
        );
    }

    @Override
    protected int getTitleResId() {
        // The title depends on whether an account is logged in.
        if (!App.getInstance().getAccountManager().isLoggedIn()) {
            return R.string.contact_us_label;
        } else {
            return R.string.setting_contact_us;
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // CursorAdapter requires the _id column, so the projection must keep it.
        String[] projection = {"_id", "code", "name"};
        return new android.support.v4.content.CursorLoader(getActivity(), DataContentProvider.countriesUri, projection, null, null, null);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Clears the adapter's cursor so it stops using the cursor the loader is about to release.
        countryAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        countryAdapter.swapCursor(data);
        // The spinner was disabled in setupCountrySpinner until rows arrived. United States is
        // preselected then, once: a later reload keeps the user's choice.
        if (countrySpinner.isEnabled() || data == null || data.getCount() == 0) {
            return;
        }
        countrySpinner.setEnabled(true);
        // If no row matches, the spinner stays on the position it already had, normally 0.
        for(int i=0;i<countrySpinner.getCount();i++ )
        {
            // The item is the cursor at that row; matches its name by substring and stops at the first hit.
            Cursor row = (Cursor) countrySpinner.getItemAtPosition(i);
            if (row.getString(row.getColumnIndex("name")).contains("United States"))
            {
                AppLog.debug("country: "+row.getString(row.getColumnIndex("name")));
                countrySpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.setting_contact_us;
    }

    protected void onUnsubscribe() {
        AppLog.debug("- unSubscribeContactUs");
        unsubscribeContactUs(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ContactUsListener. Any other context fails at attach time with a
        // RuntimeException.
        if (context instanceof ContactUsListener) {
            listener = (ContactUsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onFocusChange(View field, boolean hasFocus) {
        // The checks run only when a field loses focus. Each validator failure is caught here, and
        // nothing is shown for it.
        if (!hasFocus && field instanceof EditText) {
            String text = ((EditText)field).getText().toString().trim();
            try {
                switch (field.getId()) {
                    case R.id.name:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_first_name, 1, 41);
                        InputValidator.requireTextChars(text, R.string.login_msg_incorrect_first_name);
                        break;
                    case R.id.emailOrMobile:
                        InputValidator.requireNonEmptyWithLength(text, R.string.email_is_empty, 6, 50);
                        InputValidator.requireEmailOrPhone(text, R.string.login_msg_incorrect_email, 6, 50);
                        break;
                    case R.id.telephone:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_check_phone_number, 10, 10);
                        InputValidator.requirePhone(InputValidator.formatPhone(text), R.string.login_msg_check_phone_number);
                        break;
                    case R.id.message:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_message, 1, 1000);
                        break;
                }
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches without clearing the cache, so the request's cache entry outlives the pause.
        onUnsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("- ON RESUME -");
        // Reattaches contactUsCallback to whatever is cached under the same key that
        // subscribeContactUs used. A null result is treated as no pending request.
        contactUsSubscription = App.getInstance().getObservableCache()
                .subscribeCached("KEY_CONTACT_US_REQUEST",
                        contactUsCallback, false);

        // Closes a progress dialog that is still showing when no request was reattached.
        if (contactUsSubscription == null
                && DialogUtils.isDialogShowing(this.getActivity(), this.progressDialogTag)) {

            this.hideProgress();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btn_call).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    try {
                                                                        // The device is checked for telephony first. That
                                                                        // failure, and any failure starting ACTION_CALL
                                                                        // (which needs the call-phone permission), fall into
                                                                        // the catch and show the call error.
                                                                        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                                                                            // no telephony
                                                                            throw new RuntimeException("This device can not make calls");
                                                                        }
                                                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                                                        intent.setData(Uri.parse("tel:555-555-0100"));
                                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                        startActivity(intent);
                                                                    } catch (Throwable t) {
                                                                        showErrorRes(R.string.error_can_not_perform_call);
                                                                    }
                                                                }
                                                            }
        );



        nameField = (EditText) view.findViewById(R.id.name);
        scrollView=(ScrollView)view.findViewById(R.id.scrollview);
        contactErrorText=(TextView)view.findViewById(R.id.contact_error_msg);
        nameErrorText=(TextView)view.findViewById(R.id.name_error_msg);
        emailErrorText=(TextView)view.findViewById(R.id.emailmob_error_msg);
        if (SplashActivity.isSuper) {
            LinearLayout parent_layout = (LinearLayout) view.findViewById(R.id.settings_parent_page);
            parent_layout.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        // Outside super mode, when both stored name parts exist, the name is prefilled and made
        // read-only by removing its key listener. The field can still take focus, so focus
        // validation still runs.
        if (App.getInstance().getFirstName()!=null && App.getInstance().getLastName()!=null && !SplashActivity.isSuper) {
            String fullName = App.getInstance().getFirstName() + " " + App.getInstance().getLastName();
            nameField.setText(fullName);
            nameField.setKeyListener(null);
        }
        enableFocusValidation(nameField);

        emailOrMobileField = (EditText) view.findViewById(R.id.emailOrMobile);

        // The stored email is prefilled and made read-only the same way as the name, and only
        // outside super mode.
        if (App.getInstance().getAccountManager().getEmail() != null && !SplashActivity.isSuper) {
            emailOrMobileField.setText(App.getInstance().getAccountManager().getEmail());
            emailOrMobileField.setKeyListener(null);
        }
        enableFocusValidation(emailOrMobileField);
        telephoneField = (EditText) view.findViewById(R.id.telephone);
        // The telephone field is hidden and never gets a focus validator.
        telephoneField.setVisibility(View.GONE);

        messageField = (EditText) view.findViewById(R.id.message);
        enableFocusValidation(messageField);

        // Must run after the fields exist. It also starts the country loader, whose callbacks use
        // countrySpinner.
        setupCountrySpinner(view);

        interestSpinner = (Spinner) view.findViewById(R.id.spinner_interests);
        FilterableArrayAdapter<String> adapterInterest;
        // Non-super mode gets the short two-item interest list and super mode the full three-item
        // list. Both adapters write the label into text1.
        if (!SplashActivity.isSuper) {
            adapterInterest = new FilterableArrayAdapter<String>(getActivity(),
                    R.layout.setting_spinner_item,
                    getInterestLabels(interestIdsShort)) {
                @Override
                protected void bindView(View view, String item, boolean selected) {
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setText(item);
                }
            };
        } else {
            adapterInterest = new FilterableArrayAdapter<String>(getActivity(),
                    R.layout.setting_spinner_item,
                    getInterestLabels(interestIdsFull)) {
                @Override
                protected void bindView(View view, String item, boolean selected) {
                    TextView tv = (TextView) view.findViewById(android.R.id.text1);
                    tv.setText(item);
                }
            };
        }

        adapterInterest.setDropDownViewResource(R.layout.setting_spinner_item_dropdown);
        interestSpinner.setAdapter(adapterInterest);
        // Preselects position 0, so getSelectedItem in buildRequestBody has a value whenever the
        // list is not empty.
        interestSpinner.setSelection(0);

        submitButton = (Button) view.findViewById(R.id.btn_submit_form);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();



            }
        });
        // Records an analytics screen event when the view is created.
        com.segment.analytics.Analytics.with(getActivity()).screen(" ", "Customer Support", new com.segment.analytics.Properties().putValue("Screen", "opened"));
    }

    /**
     * The host activity implements this. It is called once for each successful send outside super
     * mode.
     */
    public interface ContactUsListener {
        void onContactUsSent();
    }
}
