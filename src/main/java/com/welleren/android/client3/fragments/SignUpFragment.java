/*
 * Runs a sign-up form on top of the inherited sign-in screen. It binds the form's fields, checks
 * each one when it loses focus, and on the submit button runs a full validation before building a
 * SignUpRequest and passing it to the inherited sign-up call. The free/paid radio group drives the
 * shared state: its listener sets accountType and shows or hides the card, billing and address
 * fields, and that same value decides which checks run and which request values are blanked.
 * onViewCreated assigns the view fields the other methods use, starts a loader that fills the
 * state spinner from the content provider, and wires a date picker that reports the card expiry
 * back through onDateSelected. The expiry and the chosen language position are kept across
 * recreation through the saved-instance bundle.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.db.content_provider.DataContentProvider;
import com.welleren.android.client3.dialogs.DatePickerDialogFragment;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.rest.model.AccountType;
import com.welleren.android.client3.rest.model.SignUpRequest;
import com.welleren.android.client3.rest.model.UserPreferences;
import com.welleren.android.client3.rest.model.VerifyMobileNumberCombineLatest;
import com.welleren.android.client3.session.UserRepository;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.DateFormats;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.FilterableArrayAdapter;
import com.welleren.android.client3.utils.FreeTrialTimer;
import com.welleren.android.client3.utils.InputValidator;
import com.welleren.android.client3.utils.RegionCursorAdapter;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.RetrofitError;

/**
 * Reuses emailField, errorView, the observers and the progress and sign-up calls from
 * SignInFragment, and acts as loader callback, focus listener and date listener for its own views.
 */
public class SignUpFragment extends SignInFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, View.OnFocusChangeListener, DatePickerDialogFragment.DateSetListener {
    private EditText password;
    private EditText passwordConfirm;
    private EditText firstName;
    private EditText lastName;
    private TextView firstNameError;
    private TextView lastNameError;
    private TextView passwordError;
    private CheckBox termsCheckBox;
    private CheckBox updatesCheckBox;
    private TextView termsText;
    private EditText city;
    private EditText zipcode;
    private EditText telephone;
    private EditText creditCardName;
    private EditText creditCardNumber;
    private EditText creditCardCvv;
    private EditText billingAddress;
    private TextView expirationDateView;
    private Spinner stateSpinner;
    private LinearLayout stateLayout;
    private FilterableArrayAdapter<Language> languageAdapter;
    private Spinner languageSpinner;
    private RegionCursorAdapter stateAdapter;
    private RadioGroup accountTypeGroup;
    /**
     * Mirrors the account-type radio group; the listener, checkEmailOrMobile and releaseSignIn
     * each refresh it, so other code should read it only after one of them has run.
     */
    private AccountType accountType;
    private ViewGroup creditCardLayout;
    private ViewGroup freeIntroLayout;
    private ViewGroup paidIntroLayout;
    /**
     * Card expiry as returned by the date picker; -1 means no date chosen, which the paid-account
     * requirePositive check rejects and which onSaveInstanceState does not store.
     */
    private long expirationDate = -1;
    /**
     * Set in onFocusChange's catch block only: true when the last failure matched the digit or
     * uppercase password rule, false for any other failure, and left unchanged when a check
     * passes.
     */
    private boolean passwordRuleFailed = false;
    private RadioButton smsVerificationButton;
    private TextView loginLink;
    private TextView termsError;

    /**
     * Makes the field focusable by touch and routes its focus changes to onFocusChange, which is
     * where per-field validation happens on leaving a field.
     */
    private void configureEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener(this);
    }


    /**
     * True shows the city, zip code and state rows, false removes them with GONE so they take no
     * space; called with true only for paid accounts.
     */
    private void unsubscribeSignIn(boolean value) {

        city.setVisibility(value ? View.VISIBLE : View.GONE);
        zipcode.setVisibility(value ? View.VISIBLE : View.GONE);
        stateLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * The flag is inverted against its use elsewhere: true hides the view with GONE, false shows
     * it.
     */
    private void setViewHidden(boolean value, View view) {

        view.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Runs the checks in a fixed order, and the first failing InputValidator call throws
     * IllegalArgumentException, which ends the run. Returns true only when every check passes and
     * the terms box is ticked. For example, a free account with valid names, email and password
     * but terms unticked reaches the throw at the terms check and returns false.
     */
    private boolean validateSignUpForm(AccountType accountType,
                                       String emailOrMobile,
                                       String password,
                                       String passwordConfirm,
                                       String firstName,
                                       String lastName,
                                       String city,
                                       String zipcode,
                                       String stateCode,
                                       String telephone,
                                       String creditCardName,
                                       String creditCardNumber,
                                       String creditCardCvv,
                                       long expirationDate,
                                       String billingAddress,
                                       Language preferredLanguage,
                                       boolean termsAndConditions
    ) {
        boolean result = false;

        try {

            InputValidator.requireTextLength(firstName, R.string.login_msg_fill_first_name, 1, 20);
            InputValidator.requireTextChars(firstName, R.string.login_msg_incorrect_first_name);

            InputValidator.requireTextLength(lastName, R.string.login_msg_fill_last_name, 1, 20);
            InputValidator.requireTextCharsStrict(lastName, R.string.login_msg_incorrect_last_name);


            // A value that passes the email test must also be 6 to 50 characters; anything else is
            // treated as a phone number, must be non-empty, and is checked after formatPhone
            // normalizes it.
            if (InputValidator.isValidEmail(emailOrMobile)) {
                InputValidator.requireEmailWithLength(
                        emailOrMobile, R.string.login_msg_incorrect_email, 6, 50);
            } else {
                InputValidator.requireNonEmpty(emailOrMobile, R.string.login_msg_check_phone_number);
                InputValidator.requirePhone(
                        InputValidator.formatPhone(emailOrMobile), R.string.login_msg_check_phone_number);
            }


            InputValidator.requirePasswordStrength(password);

            // Card, billing, city, state, zip code and expiry are checked only for non-free
            // accounts; for free accounts releaseSignIn passes empty strings for city, zip code
            // and state, which never reach these checks.
            if (AccountType.FREE != accountType) {
                InputValidator.requireTextLength(creditCardName, R.string.login_msg_fill_cc_name, 1, 128);
                InputValidator.requireTextCharsLoose(creditCardName, R.string.login_msg_check_cc_name);

                // Card numbers must be 14 to 16 characters before the card-number check runs; the
                // CVV check also receives the card number.
                InputValidator.requireTextLength(creditCardNumber, R.string.login_msg_fill_cc_number, 14, 16);
                InputValidator.requireCardNumber(creditCardNumber, R.string.login_msg_check_cc_number);

                InputValidator.requireTextLength(creditCardCvv, R.string.login_msg_fill_cc_cvv, 3, 4);
                InputValidator.requireCvv(
                        creditCardCvv, creditCardNumber, R.string.login_msg_check_cc_cvv);

                InputValidator.requireTextLength(billingAddress, R.string.login_msg_fill_cc_billing_address, 1, 80);
                InputValidator.requireSafeText(billingAddress, R.string.login_msg_check_cc_billing_address);

                InputValidator.requireTextLength(city, R.string.login_msg_fill_city, 1, 80);
                InputValidator.requireSafeTextAlt(city, R.string.login_msg_check_city);

                InputValidator.requireTextLength(stateCode, R.string.login_msg_fill_state, 1, 80);
                InputValidator.requireSafeTextCheck(stateCode, R.string.login_msg_check_state);

                // The zip code must be exactly five characters: "1234" fails the length check,
                // while "12345" goes on to requireZipCode.
                InputValidator.requireTextLength(zipcode, R.string.login_msg_fill_zipcode, 5, 5);
                InputValidator.requireZipCode(zipcode, R.string.login_msg_check_zipcode);


                InputValidator.requirePositive(expirationDate, R.string.login_msg_check_cc_expiration_date);
            }
            // Checked last, so a missing tick is reported only after all field checks pass.
            if (!termsAndConditions) {
                throw new IllegalArgumentException(getString(R.string.login_msg_accept_terms_and_conditions));
            }
            result = true;

        } catch (IllegalArgumentException ex) {
            // The exception's message is discarded and one generic toast is shown whatever failed;
            // the specific inline labels come from releaseSignIn's own checks and from
            // onFocusChange.
            Toast.makeText(getActivity(), getString(R.string.signup_error_msg), Toast.LENGTH_LONG).show();

        }

        return result;

    }

    /**
     * Runs when the email-or-mobile field loses focus. It clears the inline error and asks the
     * repository whether sign-up is allowed, with the result going to the inherited
     * signUpAllowedObserver. It then refreshes accountType from the radio group when the text is a
     * valid phone or email, and otherwise shows an invalid-input message.
     */
    private void checkEmailOrMobile() {

        Log.d("Sign up", "Sign up once");

        errorView.setVisibility(View.GONE);
        String emailOrMobile = emailField.getText().toString().trim();

        // The repository call receives accountType as it stands before the lines below refresh it
        // from the radio group.
        App.getInstance().getUserRepository().checkSignUpAllowed(emailOrMobile, accountType, signUpAllowedObserver);

        if (InputValidator.isValidPhone(emailOrMobile)) {
            accountType = R.id.account_type_free == accountTypeGroup.getCheckedRadioButtonId() ?
                    AccountType.FREE :
                    AccountType.PAID;

        } else {
            if (!InputValidator.isValidEmail(emailOrMobile)) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_invalid_email_mobile_number));
            } else {
                accountType = R.id.account_type_free == accountTypeGroup.getCheckedRadioButtonId() ?
                        AccountType.FREE :
                        AccountType.PAID;


            }
        }


    }

    /**
     * The id is not examined; onViewCreated starts a single loader with id 1. The projection
     * includes "_id" because Android's CursorAdapter requires that column. With no selection or
     * sort order, every state row comes back in the provider's order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                "_id",
                "code",
                "name",
        };

        return new CursorLoader(
                getActivity(),
                DataContentProvider.statesUri,
                projection,
                null, null, null
        );
    }

    /**
     * Passing null drops the adapter's hold on the old cursor so the loader can release it.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        stateAdapter.swapCursor(null);
    }

    /**
     * The state spinner is disabled in onViewCreated and enabled here once rows exist to choose
     * from.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        stateAdapter.swapCursor(data);
        stateSpinner.setEnabled(true);
    }

    /**
     * Called by the date picker opened from the expiry view; the stored millisecond value is what
     * validation and the request use, and the view shows only its month and year.
     */
    @Override
    public void onDateSelected(DatePickerDialogFragment dialog, long value) {
        this.expirationDate = value;
        expirationDateView.setText(DateFormats.formatMonthYear(value));
    }

    /**
     * Works in two phases: first it shows inline labels for empty or badly formed fields, then it
     * runs validateSignUpForm on trimmed values and submits only when that passes. All labels are
     * hidden first so only the current problems remain visible.
     */
    protected void releaseSignIn() {

        passwordError.setVisibility(View.GONE);
        firstNameError.setVisibility(View.GONE);
        lastNameError.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        termsError.setVisibility(View.GONE);

        // These emptiness checks use untrimmed text, so a password of "   " shows no label here,
        // but it is trimmed to "" before validation.
        if (password.getText().toString().equals("")) {
            passwordError.setVisibility(View.VISIBLE);
            passwordError.setText(getString(R.string.empty_password));
        }


        if (firstName.getText().toString().equals("")) {
            firstNameError.setVisibility(View.VISIBLE);
            firstNameError.setText(getString(R.string.login_msg_fill_first_name));
        }


        if (lastName.getText().toString().equals("")) {
            lastNameError.setVisibility(View.VISIBLE);
            lastNameError.setText(getString(R.string.login_msg_fill_last_name));
        }

        // A character class of punctuation that names may not contain; '[' and ']' are tested
        // separately with contains. For example, "Ann?" matches on '?' and replaces any earlier
        // label text with the valid_first_name message.
        Pattern pattern = Pattern.compile("[!@#$%^&*()~_+=:;:'{}<>_?/]");
        Matcher matcher = pattern.matcher(firstName.getText().toString());

        if (matcher.find() || firstName.getText().toString().contains("[") || firstName.getText().toString().contains("]")) {
            firstNameError.setVisibility(View.VISIBLE);
            firstNameError.setText(getString(R.string.valid_first_name));
        }

        matcher = pattern.matcher(lastName.getText().toString());
        if (matcher.find() || lastName.getText().toString().contains("[") || lastName.getText().toString().contains("]")) {
            lastNameError.setVisibility(View.VISIBLE);
            lastNameError.setText(getString(R.string.valid_last_name));
        }

        // Only emptiness is flagged here; the email-or-mobile format is checked when the field
        // loses focus and again during validation.
        if (emailField.getText().toString().equals("")) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(getString(R.string.signup_error_invalid_email_mobile_number));
        }

        // Only visibility is toggled; the label's text comes from the layout.
        if (!termsCheckBox.isChecked()) {
            termsError.setVisibility(View.VISIBLE);
        }

        // Re-reads the radio group rather than trusting the accountType field, so submission
        // always matches the checked button.
        accountType = R.id.account_type_free == accountTypeGroup.getCheckedRadioButtonId() ?
                AccountType.FREE :
                AccountType.PAID;

        final boolean isPaid = AccountType.FREE != accountType;

        final String emailOrMobile = emailField.getText().toString().trim();
        final String password = this.password.getText().toString().trim();
        final String passwordConfirm = this.passwordConfirm.getText().toString().trim();
        final String firstName = this.firstName.getText().toString().trim();
        final String lastName = this.lastName.getText().toString().trim();

        // Free accounts send empty strings here, which is why the address checks in
        // validateSignUpForm are skipped for them.
        final String city = isPaid ? this.city.getText().toString().trim() : "";
        final String zipcode = isPaid ? this.zipcode.getText().toString().trim() : "";
        // The state code is taken from the tag on the spinner's selected row view, and is read
        // only for paid accounts.
        final String stateCode = isPaid ? stateSpinner.getSelectedView().getTag().toString().trim() : "";
        final String telephone = this.telephone.getText().toString().trim();
        final String creditCardName = this.creditCardName.getText().toString().trim();
        final String creditCardNumber = this.creditCardNumber.getText().toString().trim();
        final String creanditCardCvv = this.creditCardCvv.getText().toString().trim();
        final String billingAddress = this.billingAddress.getText().toString().trim();

        // The language chosen in the spinner; its hint entry (no choice) keeps the app's language.
        final Language preferredLanguage = languageSpinner.getSelectedItem() != null ?
                (Language) languageSpinner.getSelectedItem() : App.getInstance().getCurrentLanguage();

        boolean allFieldsAreValid = validateSignUpForm(
                accountType,
                emailOrMobile,
                password,
                passwordConfirm,
                firstName,
                lastName,
                city,
                zipcode,
                stateCode,
                telephone,
                creditCardName,
                creditCardNumber,
                creanditCardCvv,
                expirationDate,
                billingAddress,
                preferredLanguage,
                termsCheckBox.isChecked()
        );

        if (allFieldsAreValid) {
            // Paid-only values are blanked again for free accounts, the telephone is normalized
            // with formatPhone, and the preferences carry the language code of the chosen locale
            // and the updates opt-in.
            final SignUpRequest request = new SignUpRequest(
                    accountType,
                    firstName,
                    lastName,
                    emailOrMobile,
                    password,
                    InputValidator.formatPhone(telephone),
                    isPaid ? stateCode : "",
                    isPaid ? city : "",
                    isPaid ? zipcode : "",
                    isPaid ? creditCardName : "",
                    isPaid ? creditCardNumber : "",
                    isPaid ? creanditCardCvv : "",
                    isPaid ? DateFormats.formatMonthYear(expirationDate) : "",
                    isPaid ? billingAddress : "",
                    new UserPreferences(preferredLanguage.getLocale().getLanguage(), this.updatesCheckBox.isChecked()),
                    this.smsVerificationButton.isChecked(),
                    "WELLEREN"
            );


            // The progress indicator is shown before the inherited subscribeSignUp call starts the
            // request.
            showProgress(getString(R.string.please_wait));
            subscribeSignUp(request);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_sign_up, container, false);
    }

    /**
     * Acts only when an EditText loses focus. It clears old errors, runs the check for that field,
     * and turns a thrown IllegalArgumentException into a visible message.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("Email ", "sign foucs " + hasFocus);
        if (!hasFocus && v instanceof EditText) {
            EditText editText = (EditText) v;


            // Clears any earlier error popup so a value that now passes stops showing its old
            // error.
            editText.setError(null);

            String text = editText.getText().toString();

            // The inline labels for names and password are hidden first and shown again in the
            // catch block only if the recheck fails.
            if (v.getId() == R.id.first_name) {
                firstNameError.setVisibility(View.GONE);
            } else if (v.getId() == R.id.last_name) {
                lastNameError.setVisibility(View.GONE);
            } else if (v.getId() == R.id.password) {
                passwordError.setVisibility(View.GONE);
            }

            try {
                switch (v.getId()) {
                    // The email-or-mobile field reports its problems through errorView inside
                    // checkEmailOrMobile instead of throwing.
                    case R.id.emailOrMobile:
                        checkEmailOrMobile();

                        break;
                    case R.id.password:
                        InputValidator.requirePasswordStrength(text);
                        break;
                    // The confirmation must be 6 to 20 characters and equal to the untrimmed
                    // password field text.
                    case R.id.password_confirm:
                        InputValidator.requireNonEmptyWithLength(
                                text, R.string.password_length_wrong, 6, 20);
                        InputValidator.requireEqual(
                                password.getText().toString(),
                                text,
                                R.string.settings_change_password_new_password_is_empty,
                                R.string.login_msg_confirm_password_not_match
                        );
                        break;
                    case R.id.first_name:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_first_name, 1, 20);
                        InputValidator.requireTextChars(text, R.string.login_msg_incorrect_first_name);
                        break;
                    case R.id.last_name:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_last_name, 1, 20);
                        InputValidator.requireTextCharsStrict(text, R.string.login_msg_incorrect_last_name);
                        break;
                    // The length check runs on the typed text, which must be exactly 10
                    // characters, while requirePhone checks the formatPhone result; for example,
                    // "5551234567" passes the length check.
                    case R.id.telephone:
                        String raw = InputValidator.formatPhone(text);
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_check_phone_number, 10, 10);
                        InputValidator.requirePhone(raw, R.string.login_msg_check_phone_number);
                        break;
                    case R.id.credit_card_name:
                        InputValidator.requireTextLength(text, R.string.login_msg_fill_cc_name, 1, 128);
                        InputValidator.requireTextCharsLoose(text, R.string.login_msg_check_cc_name);
                        break;
                    // When a CVV is already entered, it is rechecked against the new card number;
                    // a mismatch found here is shown on the CVV field by the catch block.
                    case R.id.credit_card_number:
                        InputValidator.requireTextLength(text, R.string.login_msg_fill_cc_number, 14, 16);
                        InputValidator.requireCardNumber(text, R.string.login_msg_check_cc_number);

                        if (!creditCardCvv.getText().toString().isEmpty()) {
                            InputValidator.requireCvv(creditCardCvv.getText().toString(), text, R.string.login_msg_check_cc_cvv);
                        }
                        break;
                    case R.id.credit_card_cvv:
                        InputValidator.requireTextLength(text, R.string.login_msg_fill_cc_cvv, 3, 4);
                        InputValidator.requireCvv(text, creditCardNumber.getText().toString(), R.string.login_msg_check_cc_cvv);
                        break;
                    case R.id.credit_card_expiration_date:
                        InputValidator.requireNonEmpty(text, R.string.login_msg_check_cc_expiration_date);
                        break;
                    case R.id.credit_card_billing_address:
                        InputValidator.requireTextLength(text, R.string.login_msg_fill_cc_billing_address, 1, 80);
                        InputValidator.requireSafeText(text, R.string.login_msg_check_cc_billing_address);
                        break;
                    case R.id.city:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_city, 1, 80);
                        break;
                    case R.id.zipcode:
                        InputValidator.requireNonEmptyWithLength(text, R.string.login_msg_fill_zipcode, 5, 5);
                        break;
                }
            } catch (IllegalArgumentException ex) {

                // The exception message is compared case-insensitively with the text of the two
                // password-rule string resources.
                if (ex.getMessage().equalsIgnoreCase(getString(R.string.password_one_digit)) || ex.getMessage().equalsIgnoreCase(getString(R.string.password_one_upper))) {

                    passwordRuleFailed = true;
                } else {
                    passwordRuleFailed = false;
                }

                // A CVV failure raised while leaving the card-number field is put on the CVV
                // field. Failures of the names and password show in their inline labels, and
                // failures of other fields get no message in this branch.
                if (ex.getMessage().equalsIgnoreCase(getString(R.string.login_msg_check_cc_cvv)) && editText.equals(creditCardNumber)) {
                    creditCardCvv.setError(ex.getMessage());
                } else if (v.getId() == R.id.first_name) {
                    firstNameError.setVisibility(View.VISIBLE);
                    firstNameError.setText(ex.getMessage());
                } else if (v.getId() == R.id.last_name) {
                    lastNameError.setVisibility(View.VISIBLE);
                    lastNameError.setText(ex.getMessage());
                } else if (v.getId() == R.id.password) {
                    // An empty password shows the empty_password text instead of the strength rule
                    // that failed.
                    if (password.getText().toString().equals("")) {
                        passwordError.setVisibility(View.VISIBLE);
                        passwordError.setText(getString(R.string.empty_password));
                    } else {
                        passwordError.setVisibility(View.VISIBLE);
                        passwordError.setText(ex.getMessage());
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Hides the soft keyboard each time the fragment resumes, using the FreeTrialTimer helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        FreeTrialTimer.hideKeyboard(getActivity(), getView());
    }

    /**
     * The language position is read from the spinner before calling super. The expiry is stored
     * only when positive; onViewCreated falls back to -1 when the key is absent. For example, a
     * picked date is saved and shown again after rotation, while no date stays -1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        final int preferredLanguagePosition = languageSpinner.getSelectedItemPosition();
        // The user's choice is written under "preferredLanguagePosition" and restored in onViewCreated.
        super.onSaveInstanceState(outState);
        if (expirationDate > 0) {
            outState.putLong("expirationDate", expirationDate);
        }
        outState.putInt("preferredLanguagePosition", preferredLanguagePosition);
    }

    /**
     * Assigns every view field before any handler that reads them is attached. The account-type
     * listener is set before the default check() so that check(free) runs the listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Resets two values held on the App singleton each time the view is created.
        App.getInstance().setHasToPreDet(true);
        App.getInstance().setResentNumberOrEmail("");
        smsVerificationButton = (RadioButton) view.findViewById(R.id.rb_sms_verification);
        loginLink = (TextView) view.findViewById(R.id.go_to_login_page);

        // -1 when there is no saved state or no saved expiry, matching the field's "no date"
        // value.
        expirationDate = savedInstanceState != null && savedInstanceState.containsKey("expirationDate") ?
                savedInstanceState.getLong("expirationDate") :
                -1;

        final TextView header = (TextView) view.findViewById(R.id.login_header);

        header.setText(R.string.login_label_sign_up);

        emailField = (EditText) view.findViewById(R.id.emailOrMobile);
        configureEditText(emailField);


        errorView = (TextView) view.findViewById(R.id.emailmob_error_msg);

        firstNameError = (TextView) view.findViewById(R.id.firstname_error_msg);
        lastNameError = (TextView) view.findViewById(R.id.lastname_error_msg);
        passwordError = (TextView) view.findViewById(R.id.password_error_msg);
        termsError = (TextView) view.findViewById(R.id.terms_error_msg);

        password = (EditText) view.findViewById(R.id.password);
        password.setTypeface(Typeface.DEFAULT);
        configureEditText(password);

        passwordConfirm = (EditText) view.findViewById(R.id.password_confirm);
        passwordConfirm.setTypeface(Typeface.DEFAULT);
        configureEditText(passwordConfirm);


        firstName = (EditText) view.findViewById(R.id.first_name);
        configureEditText(firstName);

        lastName = (EditText) view.findViewById(R.id.last_name);
        configureEditText(lastName);

        city = (EditText) view.findViewById(R.id.city);
        configureEditText(city);
        zipcode = (EditText) view.findViewById(R.id.zipcode);
        configureEditText(zipcode);
        stateLayout = (LinearLayout) view.findViewById(R.id.state_layout);
        stateSpinner = (Spinner) view.findViewById(R.id.state_spinner);
        // Stays disabled until onLoadFinished delivers the state rows.
        stateSpinner.setEnabled(false);
        telephone = (EditText) view.findViewById(R.id.telephone);
        configureEditText(telephone);
        creditCardName = (EditText) view.findViewById(R.id.credit_card_name);
        configureEditText(creditCardName);
        creditCardNumber = (EditText) view.findViewById(R.id.credit_card_number);
        configureEditText(creditCardNumber);
        creditCardCvv = (EditText) view.findViewById(R.id.credit_card_cvv);
        configureEditText(creditCardCvv);
        expirationDateView = (TextView) view.findViewById(R.id.credit_card_expiration_date);
        billingAddress = (EditText) view.findViewById(R.id.credit_card_billing_address);
        configureEditText(billingAddress);
        languageSpinner = (Spinner) view.findViewById(R.id.spinner_languages);


        creditCardLayout = (ViewGroup) view.findViewById(R.id.credit_card_layout);

        freeIntroLayout = (ViewGroup) view.findViewById(R.id.freeIntroLayout);
        paidIntroLayout = (ViewGroup) view.findViewById(R.id.paidIntroLayout);

        accountTypeGroup = (RadioGroup) view.findViewById(R.id.account_type_radiogroup);
        accountTypeGroup.setOnCheckedChangeListener(accountTypeListener);

        // -1 is RadioGroup's id for "nothing checked", so a fresh layout defaults to the free
        // account.
        if (-1 == accountTypeGroup.getCheckedRadioButtonId()) {
            accountTypeGroup.check(R.id.account_type_free);
            accountType = AccountType.FREE;
        } else {
            accountType = R.id.account_type_free == accountTypeGroup.getCheckedRadioButtonId() ?
                    AccountType.FREE :
                    AccountType.PAID;
        }
        // Called by hand because the listener fires only on a change; this makes the layouts match
        // whichever button is checked, even when check() was not called above.
        accountTypeListener.onCheckedChanged(accountTypeGroup, accountTypeGroup.getCheckedRadioButtonId());

        // Shows the date restored from saved state, or leaves the view blank when none is set.
        expirationDateView.setText(expirationDate > 0 ? DateFormats.formatMonthYear(expirationDate) : "");
        expirationDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final FragmentActivity activity = getActivity();
                final String tag = "SignUpFragment_dialog_date_picker";
                // The tag check stops repeated taps from stacking a second date picker.
                if (!DialogUtils.isDialogShowing(activity, tag)) {
                    final DatePickerDialogFragment datePickerDialogFragment = DatePickerDialogFragment.newInstance(true, -1L);

                    // Makes this fragment the dialog's target, so the chosen date can come back
                    // through onDateSelected.
                    datePickerDialogFragment.setTargetFragment(SignUpFragment.this, 0);
                    DialogUtils.showDialog(activity, datePickerDialogFragment, tag);
                }
            }
        });

        // One extra null entry is appended; it shows the hint and is hidden from the item count.
        languageAdapter = new FilterableArrayAdapter<Language>(
                getActivity(),
                R.layout.setting_spinner_item,
                Arrays.copyOf(AppConfig.languages, AppConfig.languages.length + 1)
        ) {
            // Real languages show their name with no hint; the trailing null entry shows the
            // preferred-language hint.
            @Override
            protected void bindView(View view, Language item, boolean dropDownView) {
                final Context context = view.getContext();
                final TextView textView = (TextView) view.findViewById(android.R.id.text1);
                if (null != item) {
                    // The value of getNameRes() is passed to getString as a string resource id.
                    textView.setText(context.getString(item.getNameRes()));
                    textView.setHint("");
                } else {
                    textView.setText("");
                    textView.setHint(R.string.login_hint_preferred_language);
                }
            }

            // Hides the trailing null from the list: with 3 languages the array has 4 entries,
            // super returns 4 and this returns 3. An empty list stays at 0.
            @Override
            public int getCount() {
                final int count = super.getCount();
                return count > 0 ? count - 1 : count;
            }
        };
        languageAdapter.setDropDownViewResource(R.layout.setting_spinner_item_dropdown);
        languageSpinner.setAdapter(languageAdapter);
        // Restores the saved position, or selects index 0, the first language, on a fresh start.
        languageSpinner.setSelection(savedInstanceState != null ? savedInstanceState.getInt("preferredLanguagePosition") : 0);

        // The submit button runs releaseSignIn, which validates and then sends the request.
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseSignIn();
            }
        });

        view.requestFocus();

        // Starts with no cursor; onLoadFinished swaps the state rows in.
        stateAdapter = new RegionCursorAdapter(getActivity(), null, 2, RegionCursorAdapter.RegionType.STATE);

        // Hides the paid option's radio button, then shows or hides the address rows to match the
        // current account type.
        setViewHidden(true, view.findViewById(R.id.account_type_paid));
        unsubscribeSignIn(accountType.equals(AccountType.PAID));

        stateSpinner.setAdapter(stateAdapter);
        // Loader id 1 queries the states; results arrive in onLoadFinished.
        getLoaderManager().initLoader(1, null, this);


        termsCheckBox = (CheckBox) view.findViewById(R.id.cb_terms_and_conditions);
        termsText = (TextView) view.findViewById(R.id.text_terms_and_conditions);
        // The terms text is parsed as HTML so its links become spans that the movement method
        // makes tappable.
        termsText.setText(Html.fromHtml(getActivity().getString(R.string.login_terms_and_conditions)));
        termsText.setMovementMethod(new SafeLinkMovementMethod());
        updatesCheckBox = (CheckBox) view.findViewById(R.id.cb_send_updates);
        // Sends an analytics screen event each time the view is created.
        com.segment.analytics.Analytics.with(getActivity()).screen(" ", "Sign UP", new com.segment.analytics.Properties().putValue("Screen", "opened"));
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores "login" as the welcome-or-login screen value on App before starting
                // LoginActivity; this fragment's activity is not finished here.
                App.getInstance().setWelcomeOrLoginScreen("login");
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

    }

    // Ignores any error thrown while handling a tap on a link.
    private static class SafeLinkMovementMethod extends LinkMovementMethod {

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            try {
                return super.onTouchEvent(widget, buffer, event);
            } catch (Throwable t) {
                // Returning true marks the touch as consumed, so the error stops here and the text
                // view goes on working.
                return true;
            }
        }
    }

    /**
     * The free button's id hides the card layout and shows the free intro; any other id, including
     * -1 after the group is cleared, shows the paid layout and address rows. Both branches keep
     * accountType in step with the view.
     */
    private RadioGroup.OnCheckedChangeListener accountTypeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {


                case R.id.account_type_free:
                    creditCardLayout.setVisibility(View.GONE);
                    paidIntroLayout.setVisibility(View.GONE);
                    freeIntroLayout.setVisibility(View.VISIBLE);
                    accountType = AccountType.FREE;
                    unsubscribeSignIn(false);
                    break;
                default:
                    creditCardLayout.setVisibility(View.VISIBLE);
                    paidIntroLayout.setVisibility(View.VISIBLE);
                    freeIntroLayout.setVisibility(View.GONE);
                    accountType = AccountType.PAID;
                    unsubscribeSignIn(true);
                    break;
            }
        }

    };

    /**
     * onNext updates the inherited signUpNotAllowed and firstLoad flags and throws an Error whose
     * message is one of the two strings onError compares against.
     */
    private UserRepository.ResponseCallback<VerifyMobileNumberCombineLatest> mobileNumberObserver = new UserRepository.ResponseCallback<VerifyMobileNumberCombineLatest>() {
        @Override
        public void onError(Throwable e) {
            // Hides the shared error label; this observer reports through the email field's error
            // popup instead.
            errorView.setVisibility(View.GONE);
            AppLog.debug("- mobileNumberAllowedObserver onError: " + e.getMessage());
            // "Sign up is not allowed" shows nothing here and "Not a mobile number" shows the
            // incorrect-mobile message. Any other error is cast to RetrofitError, and a network or
            // HTTP failure shows the connectivity message.
            if (!e.getMessage().equalsIgnoreCase("Sign up is not allowed")) {
                if (e.getMessage().equalsIgnoreCase("Not a mobile number")) {

                    emailField.setError(getString(R.string.error_incorrect_mobile_number));
                } else {
                    if (((RetrofitError) e).getKind() == RetrofitError.Kind.NETWORK || ((RetrofitError) e).getKind() == RetrofitError.Kind.HTTP) {
                        emailField.setError(getString(R.string.error_connectivity_problem));
                    }
                }
            }
        }

        @Override
        public void onNext(VerifyMobileNumberCombineLatest signUpAllowedResponse) {
            AppLog.debug("- mobileNumberAllowedObserver onNext: " + signUpAllowedResponse.isMobileNumberAllowed());

            // A number that is not allowed sets signUpNotAllowed without touching firstLoad, a
            // number that is not a mobile number clears firstLoad, and only a passing result sets
            // firstLoad to true.
            if (!signUpAllowedResponse.isMobileAllowed()) {
                signUpNotAllowed = true;
                throw new Error("Sign up is not allowed");
            } else if (!signUpAllowedResponse.isMobileNumber()) {
                signUpNotAllowed = true;
                firstLoad = false;
                throw new Error("Not a mobile number");
            } else {
                signUpNotAllowed = false;
                firstLoad = true;
            }

        }

        @Override
        public void onCompleted() {
            AppLog.debug("- mobileNumberAllowedObserver onCompleted");
        }
    };
}
