/*
 * Lets a user set a new password with a reset code, and keeps the request running across a pause.
 * newInstance puts either an email or a code into the arguments. onViewCreated reads them,
 * prefills the code field and works out the email, and its submit handler checks the fields before
 * requestPasswordReset starts a cached call under the key "RESET_PASSWORD_REQUEST". onPause
 * detaches from that call and onResume reattaches resetCallback to it. notifyListener then hides
 * progress, releases the key and passes the outcome to a ResetPasswordListener that findListener
 * finds.
 */
package com.welleren.android.client3.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.exception.IncorrectPinException;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.model.request_bodies.ResetPasswordRequestBody;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ExceptionUnwrapper;
import com.welleren.android.client3.utils.InputValidator;

public class ResetPasswordFragment extends BaseFragment implements View.OnFocusChangeListener {

    /**
     * Argument key for a reset code passed to newInstance; onViewCreated checks it before
     * EMAIL_KEY, so a bundle holding both keys takes the code path.
     */
    private static String RESET_CODE_KEY = "reset_code";
    /**
     * Argument key for an email passed to newInstance, read only when RESET_CODE_KEY is absent.
     */
    private static String EMAIL_KEY = "email";
    private Button submitButton;
    private EditText passwordInput;
    TextView passwordErrorView;
    TextView pincodeErrorView;
    private EditText codeInput;
    /**
     * Handle to the running reset call, replaced with whatever the observable cache returns in
     * requestPasswordReset, notifyListener, onPause and onResume; requestPasswordReset and
     * onResume treat null as no call attached.
     */
    private rx.Subscription resetRequest = null;
    /**
     * Account email sent with the request; onViewCreated sets it from the arguments or the account
     * manager, and it stays null when the arguments hold neither key.
     */
    private String email;
    /**
     * Both outcomes go through notifyListener. The Throwable overload passes the error on, onCompleted
     * passes null (which notifyListener treats as success), and the Void overload does nothing.
     */
    protected rx.Observer<Void> resetCallback = new rx.Observer<Void>() {
        @Override
        public void onError(Throwable e) {
            notifyListener(e);
        }

        @Override
        public void onNext(Void v) {
        }

        @Override
        public void onCompleted() {
            notifyListener(null);
        }
    };

    /**
     * isEmail decides whether the value is stored as the email or as the reset code. A null value
     * leaves the bundle empty, so nothing is prefilled. With a reset code the email is the account's.
     */
    public static ResetPasswordFragment newInstance(String value, boolean isEmail) {
        final Bundle bundle = new Bundle();
        if (isEmail) {
            if (value != null) {
                bundle.putString(EMAIL_KEY, value);
            }
        } else {
            if (value != null) {
                bundle.putString(RESET_CODE_KEY, value);
            }
        }
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Makes the field focusable by touch and by key and registers this fragment as its focus
     * listener, so onFocusChange checks it each time it loses focus; onViewCreated applies this to
     * the password field.
     */
    private void makeFocusable(EditText pin) {
        pin.setFocusable(true);
        pin.setFocusableInTouchMode(true);
        pin.setOnFocusChangeListener(this);
    }

    /**
     * Sends the reset only when validateInputs passes. The call runs on the io scheduler and is
     * observed on the Android main thread, so resetCallback and the views it touches run on the UI
     * thread. The same key string appears in notifyListener and onResume, which reach this call
     * through it.
     */
    private void requestPasswordReset(String email, String code, String pass, String passConfirm) {
        if (validateInputs(email, code, pass, passConfirm)) {
            resetRequest = App.getInstance().getObservableCache().getOrCreateSubscription("RESET_PASSWORD_REQUEST",
                    new rx.functions.Func0() {
                        public rx.Observable<Void> resetObservable() {
                            return App.getInstance().getUserRepository().getService().resetPassword(
                                    new ResetPasswordRequestBody(email, code, pass))
                                    .subscribeOn(rx.schedulers.Schedulers.io())
                                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                        }

                        @Override
                        public Object call() {
                            return resetObservable();
                        }
                    }, resetCallback, false);
            // Progress is shown only when getOrCreateSubscription returned a handle.
            if (resetRequest != null) {
                showProgress(getString(R.string.please_wait));
            }
        }
    }

    /**
     * Runs for both outcomes: it hides progress, releases the named request and keeps what
     * unsubscribeKey returns. A null error means success. If no listener is found, the result is
     * dropped after this cleanup.
     */
    private void notifyListener(Throwable error) {
        final ResetPasswordListener listener = findListener(ResetPasswordListener.class);
        hideProgress();
        resetRequest = App.getInstance().getObservableCache().unsubscribeKey(resetRequest, "RESET_PASSWORD_REQUEST");
        if (listener != null) {
            if (error == null) {
                listener.onPasswordResetSuccess(this);
            } else {
                listener.onPasswordResetError(this, error);
                final Throwable exception = ExceptionUnwrapper.unwrapUndeclared(error);
                if (exception instanceof SuspendedAccountException) {

                } else if (exception instanceof IncorrectPinException) {

                }
            }
        }

    }

    /**
     * Returns false and shows the message of the IllegalArgumentException thrown by the first
     * failing check. The checks run in order, so an empty email stops before the code is examined.
     * Email and code both report the reset_code_empty text, and the password is checked against
     * the bounds 6 and 20 and then by requirePasswordStrength.
     */
    private boolean validateInputs(String email, String code, String pass, String secondPass) {
        boolean isValid = true;
        try {
            InputValidator.requireNonEmpty(email, R.string.reset_code_empty);
            InputValidator.requireNonEmpty(code, R.string.reset_code_empty);
            InputValidator.requireLengthRange(pass, R.string.password_length_wrong, 6, 20);
            InputValidator.requirePasswordStrength(pass);
        } catch (IllegalArgumentException e) {
            showErrorMessage(e.getMessage());
            isValid = false;
        }
        return isValid;
    }

    /**
     * Returns true only when the password holds at least one digit and at least one upper-case
     * letter; length and other characters are not checked. Example: "abc1" sets only digitFlag and
     * returns false, "Abc1" sets both flags and returns true, and an empty string returns false
     * because no digit is seen.
     */
    public boolean isValidPassword(final String password) {

        boolean result = true;
        boolean capsFlag= false;
        boolean digitFlag=false;

        char[] passChars = password.toCharArray();

        for (char ch:passChars) {

            if (Character.isDigit(ch)){
                digitFlag = true;
            }else if (Character.isUpperCase(ch)) {
                capsFlag = true;
            }
        }
        if(!digitFlag){
            result = false;
        }else if(!capsFlag){
            result = false;
        }

        return result;

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_reset, container, false);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only an EditText losing focus is checked, so errors appear when the user leaves a field,
        // not while typing. A failing check throws IllegalArgumentException whose message becomes
        // the field's error, and a pass clears any earlier error with setError(null).
        if (!hasFocus && v instanceof EditText) {
            EditText editText = (EditText) v;
            String value = editText.getText().toString();
            try {
                switch (v.getId()) {
                    case R.id.code:
                        InputValidator.requireNonEmpty(value, R.string.reset_code_empty);
                        break;
                    case R.id.password:
                        InputValidator.requireNonEmptyWithLength(value, R.string.password_length_wrong, 6, 20);
                        InputValidator.requirePasswordStrength(value);
                        break;
                    case R.id.password_confirm: {
                        InputValidator.requireNonEmptyWithLength(value, R.string.password_length_wrong, 6, 20);
                        // The confirmation is compared against whatever the password field holds
                        // at this moment.
                        InputValidator.requireEqual(passwordInput.getText().toString(), value, R.string.settings_change_password_new_password_is_empty, R.string.login_msg_confirm_password_not_match);
                    }
                    break;
                }
                editText.setError(null);
            } catch (IllegalArgumentException e) {
                editText.setError(e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps whatever unsubscribe returns, so onResume starts from that value.
        resetRequest = App.getInstance().getObservableCache().unsubscribe(resetRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches resetCallback to a call cached under the same key, if there is one. When
        // subscribeCached returns null, a progress dialog still showing under progressDialogTag is
        // hidden so it does not stay on screen.
        resetRequest = App.getInstance().getObservableCache().subscribeCached("RESET_PASSWORD_REQUEST", resetCallback, false);
        if (resetRequest == null) {
            if (DialogUtils.isDialogShowing(getActivity(), progressDialogTag)) {
                hideProgress();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle bundle = getArguments();
        // Inline error views used by the submit handler; they start with whatever visibility the
        // layout gives them.
        this.passwordErrorView = ( TextView ) view.findViewById(R.id.password_error_msg);
        this.pincodeErrorView = ( TextView ) view.findViewById(R.id.pincode_error_msg);

        codeInput = (EditText) view.findViewById(R.id.code);
        // The code argument is prefilled only on first creation, so a restored state is not
        // overwritten by the original code.
        if (bundle != null) {
            if (bundle.containsKey(RESET_CODE_KEY)) {
                if (savedInstanceState == null) {
                    codeInput.setText(bundle.getString(RESET_CODE_KEY));
                }
                // Opened with a reset code only: the account is the one the app last signed in (or tried to).
                email = App.getInstance().getAccountManager().getEmail();
            } else if (bundle.containsKey(EMAIL_KEY)) {
                email = bundle.getString(EMAIL_KEY);
            }
        }
        passwordInput = (EditText) view.findViewById(R.id.password);
        passwordInput.setTypeface( Typeface.DEFAULT );
        makeFocusable(passwordInput);
        submitButton = (Button) view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both error views are hidden and the password message is reset to
                // enter_new_password before each check, because an earlier click may have left it
                // showing password_length_wrong.
                pincodeErrorView.setVisibility(View.GONE);
                passwordErrorView.setVisibility(View.GONE);
                passwordErrorView.setText(getString(R.string.enter_new_password));
                String pass = passwordInput.getText().toString();
                // An empty code or password only reveals the matching inline error and sends
                // nothing; both errors can show at once.
                if(codeInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")){
                    if(codeInput.getText().toString().equals("")){
                        pincodeErrorView.setVisibility(View.VISIBLE);
                    }
                    if(passwordInput.getText().toString().equals("")){
                        passwordErrorView.setVisibility(View.VISIBLE);
                    }
                }else{
                    // Non-empty input must still contain a digit and an upper-case letter before
                    // requestPasswordReset runs its own length and strength checks.
                    if(!isValidPassword(passwordInput.getText().toString())){
                        passwordErrorView.setVisibility(View.VISIBLE);
                        passwordErrorView.setText(getString(R.string.password_length_wrong));
                    }else{
                        requestPasswordReset(email, codeInput.getText().toString(), passwordInput.getText().toString(), null);
                    }
                }
            }
        });
    }

    /**
     * Callback contract for the holder that findListener resolves; it receives this fragment and,
     * on failure, the Throwable delivered to resetCallback.
     */
    public interface ResetPasswordListener {

        void onPasswordResetSuccess(ResetPasswordFragment reset);

        void onPasswordResetError(ResetPasswordFragment reset, Throwable e);

    }

}
