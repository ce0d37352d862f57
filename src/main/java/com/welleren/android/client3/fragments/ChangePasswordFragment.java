/*
 * Shows a change-password form inside the settings frame, checks the entered passwords locally,
 * and sends the change through the user repository as an Rx observable held in the app's
 * observable cache under "KEY_CHANGE_PASSWORD". The submit click runs the checks in a fixed order,
 * shows a progress dialog and subscribes changePasswordObserver. That observer stores the
 * refreshed token, and on completion it clears the cache entry, shows a toast and pops this
 * fragment. onPause drops only the local subscription and keeps the cache entry, so onResume can
 * reattach the same observer with subscribeCached. Every error is reduced to one string resource
 * and shown with showErrorRes.
 */
package com.welleren.android.client3.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.model.request_bodies.ChangePasswordRequestBody;
import com.welleren.android.client3.rest.model.response_bodies.RefreshTokenResponse;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ExceptionUnwrapper;
import com.welleren.android.client3.utils.InputValidator;

import java.io.IOException;

import retrofit.RetrofitError;
import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;

public class ChangePasswordFragment  extends SettingBaseFragment implements View.OnFocusChangeListener  {

    /**
     * Inline warnings under the form; onClick hides all of them first, then shows only those that
     * match the current input.
     */
    TextView  sameAsOldWarning,  currentPasswordWarning, newPasswordWarning, wrongFormatWarning;

    @Override
    protected int getTitleResId() {
        return R.string.setting_change_password;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.setting_change_password;
    }

    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private Button submitButton;
    private Subscription changePasswordSubscription;

    /**
     * Registers the request under the cache key with changePasswordObserver and returns the
     * Subscription stored in changePasswordSubscription. The passwords arrive as the fields' live
     * Editables and become strings only when the factory's call() builds the
     * ChangePasswordRequestBody.
     */
    private Subscription startChangePassword(final CharSequence currentPassword, final CharSequence newPassword) {
        return App.getInstance().getObservableCache().getOrCreateSubscription("KEY_CHANGE_PASSWORD", new Func0<Observable<RefreshTokenResponse>>() {
            @Override
            public Observable<RefreshTokenResponse> call() {
                return App.getInstance().getUserRepository().changePassword(new ChangePasswordRequestBody(currentPassword.toString(), newPassword.toString()));
            }
        }, changePasswordObserver, false);
    }

    /**
     * Makes a field focusable by touch and sends its focus changes to onFocusChange.
     */
    private void setupEditText(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setOnFocusChangeListener(this);
    }

    /**
     * Used both by the click path and by onResume, so a request started before a pause reports to
     * these same handlers once reattached. onNext runs before onCompleted, so the new token is
     * saved before the screen closes.
     */
    private Observer<RefreshTokenResponse> changePasswordObserver = new Observer<RefreshTokenResponse>() {
        @Override
        public void onCompleted() {
            // Passing true also removes the "KEY_CHANGE_PASSWORD" cache entry, unlike the pause
            // path, which keeps it.
            releaseChangePasswordSubscription(true);
            hideProgress();
            Toast.makeText(getActivity(),
                    R.string.setting_change_password_toast,
                    Toast.LENGTH_LONG).show();
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onError(Throwable e) {
            releaseChangePasswordSubscription(true);
            hideProgress();
            // A message of "Unauthorized", in any letter case, changes only the fallback text.
            // showChangePasswordError still picks its own resource first when the unwrapped error
            // is a suspension, Retrofit or IO error. For example, a RetrofitError of kind HTTP
            // with status 401 ends as settings_change_password_current_is_invalid either way.
            if("Unauthorized".equalsIgnoreCase(e.getMessage())) {
                showChangePasswordError(e, R.string.incorrect_pass_entered);
            } else {
                showChangePasswordError(e, R.string.something_is_wrong);
            }
        }

        @Override
        public void onNext(RefreshTokenResponse r) {
            // store the refreshed token
            App.getInstance().getAccountManager().setToken( r.getToken());
        }
    };

    /**
     * This is the sequence of actions to handle error scenarios for the change password flow
     */
    private void showChangePasswordError(Throwable e, int defaultStringRes) {
        // Unwrapped first so the type checks below see the underlying exception; defaultStringRes
        // is used only when none of them match.
        e = ExceptionUnwrapper.unwrapUndeclared(e);

        int errorStringRes;
        String mess = e.getMessage();

        if(e instanceof SuspendedAccountException) {
            errorStringRes = R.string.error_user_suspended;
        } else if (e instanceof RetrofitError) {
            RetrofitError err = (RetrofitError) e;
            switch (err.getKind()) {
                case NETWORK:
                    errorStringRes = R.string.no_connection_error;
                    break;
                case CONVERSION:
                    errorStringRes = R.string.please_check_your_input_fields;
                    break;
                case HTTP:
                    // Only status 401 gets its own message here; any other status, such as 500,
                    // maps to http_error.
                    switch (err.getResponse().getStatus()) {
                        case 401:
                            errorStringRes = R.string.settings_change_password_current_is_invalid;
                            break;
                        default:
                            errorStringRes = R.string.http_error;
                            break;
                    }
                    break;
                case UNEXPECTED:
                    errorStringRes = R.string.unexpected_error;
                    break;
                default:
                    errorStringRes = R.string.something_is_wrong;
            }
        } else if (e instanceof IOException) {
            // network error
            errorStringRes = R.string.error_connectivity_problem;
        } else {
            errorStringRes = defaultStringRes;
        }
        showErrorRes(errorStringRes);
    }

    /**
     * Shared cleanup. true, from the observer callbacks, also drops the cache entry; false, from
     * onPause, only unsubscribes this fragment. Nulling the field makes a repeated call do
     * nothing.
     */
    private void releaseChangePasswordSubscription(boolean unsubscribeOnHelper) {
        AppLog.debug("- unSubscribeChangePassword: " + unsubscribeOnHelper);
        if (unsubscribeOnHelper) {
            App.getInstance().getObservableCache().removeCached("KEY_CHANGE_PASSWORD");
        }
        if (changePasswordSubscription != null) {
            AppLog.debug("- unSubscribeChangePassword unSubscribeChangePassword.unsubscribe(): " + unsubscribeOnHelper);
            changePasswordSubscription.unsubscribe();
            changePasswordSubscription = null;
        }
    }

    /**
     * Returns true only when the password holds at least one digit and at least one uppercase
     * letter; length is not checked here. For example, "abc123" gives false because it has no
     * uppercase letter, "Abc123" gives true, and an empty string gives false. Character.isDigit
     * and isUpperCase also accept non-ASCII digits and letters.
     */
    public boolean isValidPasswordFormat(String password) {
        char c ;
        boolean numberFlag = false, upperCaseFlag = false;
        char[] ch = password.toCharArray();
        for (char a_ch : ch) {
            c = a_ch;
            if (Character.isDigit(c)) {
                numberFlag = true;
            } else if (Character.isUpperCase(c)) {
                upperCaseFlag = true;
            }
        }
        if (!numberFlag) {
            return false;
        } else if (!upperCaseFlag) {
            return false;
        }
        else {
            return true;
        }

    }

    @Override
    public void onFocusChange(View focusedView, boolean hasFocus) {
        if (!hasFocus && focusedView instanceof EditText) {
            EditText editText = (EditText) focusedView;
            String text = editText.getText().toString().trim();
            try {
                switch (focusedView.getId()) {
                    default:
                        break;
                }
            } catch (IllegalArgumentException e) {
                editText.setError(e.getMessage());
            }
        }
    }

    /**
     * Passes false so a request in flight keeps its cache entry while the fragment is paused.
     */
    protected void unsubscribeChangePassword() {
        AppLog.debug("- unSubscribeChangePassword");
        releaseChangePasswordSubscription(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribeChangePassword();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("- ON RESUME -");
        // Reattaches the observer to a request still held under the key, such as one started
        // before a pause.
        changePasswordSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_CHANGE_PASSWORD", changePasswordObserver, false);
        // No subscription with the progress dialog still up means no cached request is left to
        // close the dialog, so it is hidden here.
        if (changePasswordSubscription == null && DialogUtils.isDialogShowing(getActivity(), progressDialogTag)) {
            hideProgress();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sameAsOldWarning = (TextView) view.findViewById(R.id.new_pass_same_as_old);
        currentPasswordWarning = (TextView) view.findViewById(R.id.enter_current_password);
        newPasswordWarning = (TextView) view.findViewById(R.id.enter_new_password);
        wrongFormatWarning = (TextView) view.findViewById(R.id.wrong_pass_format);

        currentPasswordField = (EditText) view.findViewById(R.id.password_current);
        setupEditText(currentPasswordField);
        newPasswordField = (EditText) view.findViewById(R.id.password_new);
        setupEditText(newPasswordField);
        confirmPasswordField = (EditText) view.findViewById(R.id.password_new_confirm);
        // The confirmation field is hidden and never read; only the current and new passwords are
        // used on submit.
        confirmPasswordField.setVisibility(View.GONE);

        submitButton = (Button) view.findViewById(R.id.btn_submit_form);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Editable oldPassword = currentPasswordField.getText();
                    Editable newPassword = newPasswordField.getText();
                    // The text is not trimmed, so a field holding only spaces does not count as
                    // empty.
                    String oldPass = currentPasswordField.getText().toString();
                    String newPass = newPasswordField.getText().toString();
                    // hide warning messages
                    sameAsOldWarning.setVisibility(View.GONE);
                    currentPasswordWarning.setVisibility(View.GONE);
                    newPasswordWarning.setVisibility(View.GONE);
                    wrongFormatWarning.setVisibility(View.GONE);

                    // Checks stop at the first hit in this order: both fields empty, current
                    // empty, new empty, new equal to current, then format. For example, current
                    // "Pass1" with new "Pass1" shows only sameAsOldWarning and sends nothing.
                    if( oldPass.equals("") && newPass.equals("")) {
                        currentPasswordWarning.setVisibility(View.VISIBLE);
                        newPasswordWarning.setVisibility(View.VISIBLE);
                    } else if( oldPass.equals("")) {
                        currentPasswordWarning.setVisibility(View.VISIBLE);
                    } else if( newPass.equals("")) {
                        newPasswordWarning.setVisibility(View.VISIBLE);

                    } else if( oldPass.equals(newPass)){
                        sameAsOldWarning.setVisibility(View.VISIBLE);

                    } else {
                        if(!isValidPasswordFormat(newPassword.toString())){
                            wrongFormatWarning.setVisibility(View.VISIBLE);
                        } else {
                            // The account password rules (6-20 characters) throw with the app's message
                            InputValidator.requirePasswordStrength(newPass);
                            // requirePasswordStrength throws before this point on failure, so the
                            // dialog appears only for a request that is actually sent.
                            showProgress(getString(R.string.please_wait));
                            changePasswordSubscription = startChangePassword(oldPassword, newPassword);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // Any IllegalArgumentException from the checks, including the strength check,
                    // is shown through showErrorMessage.
                    showErrorMessage(e.getMessage());
                    hideProgress();
                }
            }
        });

        // Records a screen event named "Change password" with the property Screen=opened each time
        // the view is created.
        Analytics.with(getActivity()).screen(" ", "Change password", new Properties().putValue("Screen", "opened"));
    }
}
