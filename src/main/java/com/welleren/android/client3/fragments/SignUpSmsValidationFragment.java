/*
 * Shows a dialog that cannot be cancelled, where the user types a PIN and verifies it on the
 * server, then either signs in or reports the result to a host listener, depending on how the
 * dialog was built. The factory methods store either a SignUpRequest or a "pinCode" string in the
 * arguments, and the click handlers and verify callbacks branch on which one is present. Each
 * request is started through the app's ObservableCache under a fixed key and its Subscription is
 * kept in a field. One of the observer fields then routes the outcome to an on...Result method
 * that closes the progress dialog and, for the verify, SMS and email requests, drops the cached
 * key. onPause detaches all four subscriptions and onResume subscribes the same observers again
 * under the same keys.
 */
package com.welleren.android.client3.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.SsoSuccessSignup;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.dialogs.BaseDialogFragment;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.exception.IncorrectPinException;
import com.welleren.android.client3.rest.exception.VerifiedAccountException;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;
import com.welleren.android.client3.rest.model.SignUpRequest;
import com.welleren.android.client3.rest.model.request_bodies.ResendVerificationRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.VerifyMobilePinRequestCode;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ObservableCache;
import com.welleren.android.client3.utils.PhoneCallHelper;


/**
 * Dialog that validates the sign up PIN sent by SMS.
 *
 */
public class SignUpSmsValidationFragment extends BaseDialogFragment {

    /**
     * Callbacks for the sign-up path, looked up with findCallback in the result methods. When no
     * implementation is found, those methods drop the result, including a successful verification.
     */
    public interface SignUpFlowListener {
        void onEmailVerificationResent(SignUpSmsValidationFragment fragment);

        void onVerifyMobilePinError(SignUpSmsValidationFragment fragment, Throwable ex);

        void onResendSmsError(SignUpSmsValidationFragment fragment, Throwable ex);

        void onResendEmailError(SignUpSmsValidationFragment fragment, Throwable ex);
    }

    /**
     * Callbacks for the "pinCode" path, used only by onVerifyPinCodeResult to report success or
     * any error.
     */
    public interface PinVerificationListener {
        void onPinVerified(SignUpSmsValidationFragment fragment);

        void onPinVerificationError(SignUpSmsValidationFragment fragment, Throwable ex);
    }

    /**
     * Handle for the pending verify request. It is set from the cache and reset to whatever
     * unsubscribe or unsubscribeKey returns, and onResume treats null as nothing pending.
     */
    private rx.Subscription verifyMobilePinSubscription = null;

    private rx.Subscription resendEmailSubscription = null;

    private rx.Subscription resendSmsSubscription = null;

    /**
     * Handle for the resend-PIN request started from the resend link; a non-null value after
     * starting is what makes resendVerificationPin show the progress dialog.
     */
    private rx.Subscription resendPinSubscription = null;

    //region Fragment factory method

    public static SignUpSmsValidationFragment newInstance(SignUpRequest signUpRequest) {
        // With a null request the "signUpRequest" key is left out, so the verify button finds
        // neither a request nor a PIN code and does nothing.
        SignUpSmsValidationFragment f = new SignUpSmsValidationFragment();
        Bundle b = new Bundle();
        if (signUpRequest != null) {
            b.putParcelable("signUpRequest", signUpRequest);
        }
        f.setArguments(b);
        return f;
    }

    /**
     * Builds the dialog for the path without a SignUpRequest. The stored "pinCode" value is later
     * sent as the first field of VerifyMobilePinRequestCode and as the address for resending the
     * PIN.
     */
    public static SignUpSmsValidationFragment newInstanceWithPinCode(String pinCode) {
        Bundle b = new Bundle();
        if (pinCode != null) {
            b.putString("pinCode", pinCode);
        }
        SignUpSmsValidationFragment f = new SignUpSmsValidationFragment();
        f.setArguments(b);
        return f;

    }
    //endregion

    //region Instance variables

    private rx.Observer<SignInResponse> verifyMobilePinObserver = new rx.Observer<SignInResponse>() {
        // Holds the last emitted SignInResponse until onCompleted hands it on, so the result is
        // acted on only after the whole verify-then-sign-in chain has finished.
        SignInResponse response = null;

        @Override
        public void onNext(SignInResponse signInResponse) {
            response = signInResponse;
        }

        @Override
        public void onError(Throwable throwable) {
            AppLog.debugWithTag("SignUpSmsValidationFragment", "mVerifyMobilePinRequestObserver got an error",
                    new Object[]{throwable});
            dismissProgressDialog();
            // Passing a null response together with the throwable sends onVerifyMobilePinResult
            // into its error branches.
            onVerifyMobilePinResult(null, throwable);
        }

        @Override
        public void onCompleted() {
            onVerifyMobilePinResult(response, null);
        }
    };

    /**
     * Observer for the "pinCode" verify call, which has no body, so only completion or error
     * matters.
     */
    private rx.Observer<Void> verifyPinCodeObserver = new rx.Observer<Void>() {
        @Override
        public void onNext(Void body) {

        }

        @Override
        public void onError(Throwable throwable) {
            AppLog.debugWithTag("SignUpSmsValidationFragment", "mVerifyMobilePinRequestObserver got an error",
                    new Object[]{throwable});
            dismissProgressDialog();
            onVerifyPinCodeResult(throwable);
        }

        @Override
        public void onCompleted() {
            onVerifyPinCodeResult((Throwable) null);
        }
    };

    /**
     * Passes the outcome to onResendSmsResult; in this class it is subscribed only by onResume,
     * under the resend-SMS key.
     */
    private rx.Observer<Void> resendSmsObserver = new rx.Observer<Void>() {
        @Override
        public void onNext(Void body) {

        }

        @Override
        public void onError(Throwable throwable) {
            AppLog.debugWithTag("SignUpSmsValidationFragment", "mResendSmsVerificationRequestObserver got an error",
                    new Object[]{throwable});
            dismissProgressDialog();
            onResendSmsResult(throwable);
        }

        @Override
        public void onCompleted() {
            onResendSmsResult((Throwable) null);
        }
    };


    private rx.Observer<Void> resendEmailObserver = new rx.Observer<Void>() {
        @Override
        public void onNext(Void body) {

        }

        @Override
        public void onError(Throwable throwable) {
            dismissProgressDialog();
            AppLog.debugWithTag("SignUpSmsValidationFragment", "mResendEmailVerificationRequestObserver got an error",
                    new Object[]{throwable});
            onResendEmailResult(throwable);
        }

        @Override
        public void onCompleted() {
            onResendEmailResult((Throwable) null);
        }
    };

    /**
     * Reports the resend-PIN outcome through onResendPinResult, which only shows toasts.
     */
    private rx.Observer<Void> resendPinObserver = new rx.Observer<Void>() {


        @Override
        public void onError(Throwable throwable) {
            AppLog.debugWithTag("SignUpSmsValidationFragment", "mResendEmailVerificationRequestObserver got an error",
                    new Object[]{throwable});
            dismissProgressDialog();


            onResendPinResult(throwable);
        }

        @Override
        public void onNext(Void body) {

        }

        @Override
        public void onCompleted() {
            onResendPinResult(null);
        }

    };

    //endregion

    //region Callbacks

    private void onVerifyMobilePinResult(SignInResponse signInResponse, Throwable ex) {
        // On success it stores the token and opens SsoSuccessSignup. A wrong PIN shows a toast and
        // keeps the dialog open for another try, and any other error goes to the listener. None of
        // this runs when no SignUpFlowListener is found.
        final SignUpFlowListener signUpFlowListener = findCallback(SignUpFlowListener.class);
        dismissProgressDialog();
        // drop the cached verify request
        verifyMobilePinSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(verifyMobilePinSubscription, "SignUpSmsValidationFragment_VERIFY_MOBILE_PIN_REQUEST");

        if (signUpFlowListener != null) {
            final SignUpRequest signUpRequest = getArguments().getParcelable("signUpRequest");
            if (signUpRequest != null) {
                final String username = signUpRequest.getEmail();
            } else {
                final Bundle args = getArguments();
                if (args != null && args.containsKey("pinCode")) {
                    final String pinCode = args.getString("pinCode");
                }
            }
            if (ex == null) {
                if (App.getInstance().getCurrentLanguage().getIndex() == 0) {

                }

                // The token from sign-in is stored in the account manager before SsoSuccessSignup
                // is started.
                App.getInstance().getAccountManager().setToken(signInResponse.getToken());

                Intent sIntent = new Intent(getActivity(), SsoSuccessSignup.class);
                startActivity(sIntent);

            } else if (ex instanceof IncorrectPinException) {
                Toast.makeText(getActivity(), R.string.error_incorrect_pin, Toast.LENGTH_LONG).show();

            } else {
                signUpFlowListener.onVerifyMobilePinError(SignUpSmsValidationFragment.this, ex);
            }
        }

    }

    private void onVerifyPinCodeResult(Throwable ex) {
        // Every outcome of the "pinCode" verify goes to the PinVerificationListener,
        // IncorrectPinException included. It drops the same cache key as the sign-up verify
        // because both paths start their request under that key.
        final PinVerificationListener pinListener = findCallback(PinVerificationListener.class);
        dismissProgressDialog();
        // drop the cached verify request
        verifyMobilePinSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(verifyMobilePinSubscription, "SignUpSmsValidationFragment_VERIFY_MOBILE_PIN_REQUEST");

        if (pinListener != null) {
            final SignUpRequest signUpRequest = getArguments().getParcelable("signUpRequest");
            if (signUpRequest != null) {
                final String username = signUpRequest.getEmail();
            } else {
                final Bundle args = getArguments();
                if (args != null && args.containsKey("pinCode")) {
                    final String pinCode = args.getString("pinCode");
                }
            }
            if (ex == null) {
                pinListener.onPinVerified(SignUpSmsValidationFragment.this);
            } else {
                if (ex instanceof IncorrectPinException || !(ex instanceof VerifiedAccountException)) {

                }
                pinListener.onPinVerificationError(SignUpSmsValidationFragment.this, ex);
            }

        }
    }

    /**
     * Success shows a toast here instead of calling the listener; only errors are forwarded.
     */
    private void onResendSmsResult(Throwable ex) {
        final SignUpFlowListener signUpFlowListener = findCallback(SignUpFlowListener.class);
        dismissProgressDialog();
        resendSmsSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(resendSmsSubscription, "SignUpSmsValidationFragment_RESEND_SMS_VERIFICATION_REQUEST");
        if (signUpFlowListener != null) {
            if (ex == null) {
                Toast.makeText(getActivity(), R.string.login_sign_up_sms_validation_sms_resent_toast, Toast.LENGTH_LONG).show();
            } else {
                signUpFlowListener.onResendSmsError(SignUpSmsValidationFragment.this, ex);
            }
        }
    }

    /**
     * Unlike the SMS variant, success is forwarded to the listener through
     * onEmailVerificationResent.
     */
    private void onResendEmailResult(Throwable ex) {
        final SignUpFlowListener signUpFlowListener = findCallback(SignUpFlowListener.class);
        dismissProgressDialog();
        resendEmailSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(resendEmailSubscription, "SignUpSmsValidationFragment_RESEND_EMAIL_VERIFICATION_REQUEST");
        if (signUpFlowListener != null) {
            if (ex == null) {
                signUpFlowListener.onEmailVerificationResent(SignUpSmsValidationFragment.this);
            } else {
                signUpFlowListener.onResendEmailError(SignUpSmsValidationFragment.this, ex);
            }
        }
    }

    /**
     * Needs no listener and does not touch the cache: both outcomes end in a toast, so the user
     * sees a result even when the host implements neither interface.
     */
    private void onResendPinResult(Throwable ex) {
        dismissProgressDialog();
        if (ex == null) {
            Toast.makeText(getActivity(), R.string.login_sign_up_pin_validation_pin_resent_toast, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), R.string.error_resent_verification_pin_toast, Toast.LENGTH_LONG).show();
        }
    }

    //endregion

    //region Helpers

    private rx.functions.Func0<rx.Observable<SignInResponse>> createVerifyMobilePinRequest(final SignUpRequest signUpRequest,
                                                                      final String code) {
        // Returns a factory that getOrCreateSubscription calls to build the request. The chain
        // verifies the PIN for the sign-up email and, for each item the verify call emits, signs
        // in with the same email and password. The two calls therefore yield one SignInResponse
        // for verifyMobilePinObserver.
        return new rx.functions.Func0<rx.Observable<SignInResponse>>() {
            @Override
            public rx.Observable<SignInResponse> call() {
                final ApiService apiService = App.getInstance().getUserRepository().getService();

                return apiService.verifyMobilePin(new VerifyMobilePinRequestCode(signUpRequest.getEmail(), code))
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .flatMap(new rx.functions.Func1<Void, rx.Observable<SignInResponse>>() {
                            @Override
                            public rx.Observable<SignInResponse> call(Void ignore) {
                                // The email is saved once the verify step has emitted and before
                                // sign-in is attempted, so it stays set even if sign-in then
                                // fails.
                                App.getInstance().getAccountManager().setEmail(signUpRequest.getEmail());

                                return apiService.signIn(new SignInRequest(signUpRequest.getEmail(), signUpRequest.getPassword()));
                            }
                        }).subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());


            }
        };
    }

    /**
     * Starts the resend under its own cache key, with resendPinObserver handling the outcome.
     */
    private void resendVerificationPin(final String email) {
        resendPinSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(
                "SignUpSmsValidationFragment_RESEND_VERIFICATION_PIN_REQUEST",
                new rx.functions.Func0<rx.Observable<Void>>() {
                    @Override
                    public rx.Observable<Void> call() {
                        return App.getInstance().getUserRepository().getService().resendVerification(new ResendVerificationRequestBody(email, true, true))
                                .subscribeOn(rx.schedulers.Schedulers.io())
                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                    }
                }, resendPinObserver, false);
        // A null handle means no subscription was made, so no progress dialog is shown that no
        // callback would close.
        if (resendPinSubscription != null) {
            showProgressDialog(getString(R.string.please_wait));
        }
    }
    //endregion

    //region Dialog methods

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds the view: three HTML hint texts, the PIN field, the verify button and the resend
        // link.
        final Activity activity = getActivity();
        LayoutInflater i = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View rootVIew = i.inflate(R.layout.dlg_sign_up_sms_validation, null, false);
        final EditText pinInput = (EditText) rootVIew.findViewById(R.id.pin);
        final TextView hintTextView = (TextView) rootVIew.findViewById(R.id.hint1);

        // Each hint view is filled only if the layout has it, while the verify button and resend
        // link are used without null checks, so the layout must contain those two.
        if (hintTextView != null) {
            hintTextView.setText(Html.fromHtml(activity.getString(R.string.login_sign_up_sms_validation_hint)));
        }

        final TextView hintTextView2 = (TextView) rootVIew.findViewById(R.id.hint2);

        if (hintTextView2 != null) {
            hintTextView2.setText(Html.fromHtml(activity.getString(R.string.login_sign_up_sms_validation_hint2)));
        }
        final TextView hint3TextView = (TextView) rootVIew.findViewById(R.id.hint3);

        if (hint3TextView != null) {

            hint3TextView.setText(Html.fromHtml(activity.getString(R.string.login_sign_up_sms_validation_hint3)));

            // Tapping the third hint opens the dialer through PhoneCallHelper with a fixed number.
            hint3TextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhoneCallHelper.dialNumber(getActivity(), "555-555-0100");
                }
            });
        }

        final View otherView = rootVIew.findViewById(R.id.btn_complete_membership);

        otherView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                final SignUpRequest signUpRequest = getArguments().getParcelable("signUpRequest");

                // The input is trimmed, so " 1234 " passes as the four-character "1234". "123" or
                // "12345" fail the check, and with a sign-up request present the click then does
                // nothing.
                final String code = pinInput.getText().toString().trim();
                if (signUpRequest != null && !TextUtils.isEmpty(code) && 4 == code.length()) {

                    // The progress dialog is shown only when the cache returns a handle;
                    // onVerifyMobilePinResult closes it.
                    verifyMobilePinSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(
                            "SignUpSmsValidationFragment_VERIFY_MOBILE_PIN_REQUEST",
                            createVerifyMobilePinRequest(signUpRequest, code), verifyMobilePinObserver, false);
                    if (verifyMobilePinSubscription != null) {
                        showProgressDialog(getString(R.string.please_wait));
                    }
                } else if (signUpRequest == null) {
                    // Without a sign-up request the typed code is sent with the stored "pinCode"
                    // value instead. The four-character rule above applies only to the sign-up
                    // path, and this branch opens no progress dialog.
                    final Bundle args = getArguments();
                    if (args != null && args.containsKey("pinCode")) {
                        final String pinCode = args.getString("pinCode");

                        // Uses the same verify key as the sign-up path but reports through
                        // verifyPinCodeObserver.
                        verifyMobilePinSubscription = App.getInstance().getObservableCache().getOrCreateSubscription(
                                "SignUpSmsValidationFragment_VERIFY_MOBILE_PIN_REQUEST",
                                new rx.functions.Func0<rx.Observable<Void>>() {
                                    @Override
                                    public rx.Observable<Void> call() {
                                        final ApiService apiService = App.getInstance().getUserRepository().getService();

                                        return apiService.verifyMobilePin(new VerifyMobilePinRequestCode(pinCode, code))
                                                .subscribeOn(rx.schedulers.Schedulers.io())
                                                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());


                                    }
                                }, verifyPinCodeObserver, false);
                    }



                }
            }
        });


        rootVIew.findViewById(R.id.resendTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chooses the address for the resend: the sign-up email, else the stored "pinCode"
                // value, else the empty string it starts with.
                final SignUpRequest signUpRequest = getArguments().getParcelable("signUpRequest");
                String email = "";
                if (signUpRequest == null) {
                    final Bundle args = getArguments();
                    if (args != null && args.containsKey("pinCode")) {
                        email = args.getString("pinCode");
                    }
                } else {
                    email = signUpRequest.getEmail();
                }
                resendVerificationPin(email);
            }
        });

        builder.setView(rootVIew);

        final Dialog dialog = builder.create();
        // Neither Back nor a tap outside the dialog dismisses it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    //endregion

    //region Fragment life cycle


    @Override
    public void onPause() {
        // Detaches all four observers while the fragment is paused; each field takes the value
        // unsubscribe returns.
        super.onPause();
        final ObservableCache requestManager = App.getInstance().getObservableCache();
        verifyMobilePinSubscription = requestManager.unsubscribe(verifyMobilePinSubscription);
        resendSmsSubscription = requestManager.unsubscribe(resendSmsSubscription);
        resendEmailSubscription = requestManager.unsubscribe(resendEmailSubscription);
        resendPinSubscription = requestManager.unsubscribe(resendPinSubscription);
    }

    @Override
    public void onResume() {
        super.onResume();

        final ObservableCache requestManager = App.getInstance().getObservableCache();
        // Subscribes each observer again under its key. A field left null means nothing was
        // subscribed for that key, which the check below relies on.
        verifyMobilePinSubscription = requestManager.subscribeCached(
                "SignUpSmsValidationFragment_VERIFY_MOBILE_PIN_REQUEST",
                verifyMobilePinObserver, false);

        resendSmsSubscription = requestManager.subscribeCached(
                "SignUpSmsValidationFragment_RESEND_SMS_VERIFICATION_REQUEST",
                resendSmsObserver, false);

        resendEmailSubscription = requestManager.subscribeCached(
                "SignUpSmsValidationFragment_RESEND_EMAIL_VERIFICATION_REQUEST",
                resendEmailObserver, false);
        resendPinSubscription = requestManager.subscribeCached(
                "SignUpSmsValidationFragment_RESEND_VERIFICATION_PIN_REQUEST",
                resendPinObserver, false);

        // no request is pending any more, so a leftover progress dialog is closed
        if (DialogUtils.isDialogShowing(getActivity(), progressDialogTag) && verifyMobilePinSubscription == null
                && resendSmsSubscription == null && resendEmailSubscription == null
                && resendPinSubscription == null) {
            dismissProgressDialog();
        }
    }

    //endregion

}
