/*
 * Runs one screen that either requests a password reset or resends account verification, chosen by
 * the "page_mode" intent extra, where "resend" in any letter case means verification. Each request
 * goes through App's observable cache under a fixed key, so onPause can detach the observer and
 * onResume can re-attach it to a request still in flight. Both observers pass completion or error
 * to a result method. That method hides the progress, releases the key, notifies the
 * ForgotPasswordListener found through findListener and, on error, shows a message chosen by the
 * unwrapped exception type. No request is sent unless the input passes the email or phone check.
 */
package com.welleren.android.client3.fragments;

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
import com.welleren.android.client3.rest.exception.UnverifiedAccountException;
import com.welleren.android.client3.rest.exception.UserErrorException;
import com.welleren.android.client3.rest.exception.UserNotFoundException;
import com.welleren.android.client3.rest.exception.VerifiedAccountException;
import com.welleren.android.client3.rest.model.request_bodies.ForgotPasswordRequestBody;
import com.welleren.android.client3.rest.model.request_bodies.ResendVerificationRequestBody;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ExceptionUnwrapper;
import com.welleren.android.client3.utils.InputValidator;

import java.io.IOException;

import retrofit.RetrofitError;

public class ForgotPasswordFragment extends BaseFragment {

    /**
     * The host activity must supply this extra, because onViewCreated calls equalsIgnoreCase on
     * its value.
     */
    private static String pageModeKey = "page_mode";
    private static String resendModeValue = "resend";

    private Button submitButton;
    private EditText emailField;
    TextView errorView;
    private TextView headerView;
    private TextView descriptionView;

    /**
     * The failure callbacks run before the error text is shown; none of the callbacks run when
     * findListener finds no listener.
     */
    public interface ForgotPasswordListener {

        void onForgotPasswordSuccess(ForgotPasswordFragment caller);

        void onForgotPasswordFailure(ForgotPasswordFragment caller, Throwable error);

        void onVerifySuccess(ForgotPasswordFragment caller);

        void onVerifyFailure(ForgotPasswordFragment caller, Throwable error);

    }

    /**
     * Null while no request is attached. Each one is set when a request starts or re-attaches, and
     * replaced by what the cache returns on result and on pause.
     */
    private rx.Subscription forgotPasswordSubscription = null;
    private rx.Subscription verifyAccountSubscription = null;

    /**
     * The result value is ignored. onCompleted() passes null and onError(Throwable) passes the error to
     * onForgotPasswordResult, so a null error there means success.
     */
    protected rx.Observer<Void> forgotPasswordCallback = new rx.Observer<Void>() {


        @Override
        public void onNext(Void result) {
            // Do nothing
        }

        @Override
        public void onCompleted() {
            onForgotPasswordResult(null);
        }

        @Override
        public void onError(Throwable error) {
            onForgotPasswordResult(error);
        }

    };

    /**
     * Works like forgotPasswordCallback, but sends the outcome to onVerifyAccountResult.
     */
    protected rx.Observer<Void> verifyAccountCallback = new rx.Observer<Void>() {


        @Override
        public void onNext(Void result) {
            // Do nothing
        }

        @Override
        public void onCompleted() {
            onVerifyAccountResult(null);
        }

        @Override
        public void onError(Throwable error) {
            onVerifyAccountResult(error);
        }

    };

    /**
     * Hides progress and releases the FORGOT_PASSWORD_REQUEST entry before anything else. Error
     * text is only shown inside the listener check, so with no listener found the user sees
     * nothing.
     */
    private void onForgotPasswordResult(Throwable error) {
        final ForgotPasswordListener listener =
                (ForgotPasswordListener) findListener(ForgotPasswordListener.class);
        hideProgress();
        forgotPasswordSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(forgotPasswordSubscription, "FORGOT_PASSWORD_REQUEST");
        if (listener != null) {
            if (error == null) {
                listener.onForgotPasswordSuccess(this);
            } else {
                listener.onForgotPasswordFailure(this, error);
                // The message is read before unwrapping. For UserNotFoundException, the
                // verification exceptions and any type not matched below, the text shown is the
                // outer error's own message.
                String errorMessage = error.getMessage();
                error = ExceptionUnwrapper.unwrapUndeclared(error);
                if (error instanceof UserNotFoundException) {
                    // errorMessage stays as it is
                } else if (error instanceof UserErrorException) {
                    errorMessage = getString(R.string.error_user_error);
                } else if (error instanceof IncorrectPinException) {
                    errorMessage = getString(R.string.error_incorrect_pin);
                } else if (error instanceof SuspendedAccountException) {
                    errorMessage = getString(R.string.error_user_suspended);
                } else if (error instanceof VerifiedAccountException
                        || error instanceof UnverifiedAccountException) {
                    // errorMessage stays as it is
                } else if (!(error instanceof RetrofitError) && error instanceof IOException) {
                    errorMessage = getString(R.string.error_connectivity_problem);
                }
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(errorMessage);
            }
        }
    }

    /**
     * Same steps as onForgotPasswordResult, using the VERIFY_ACCOUNT_REQUEST key and the verify
     * callbacks.
     */
    private void onVerifyAccountResult(Throwable error) {
        final ForgotPasswordListener listener =
                (ForgotPasswordListener) findListener(ForgotPasswordListener.class);
        hideProgress();
        verifyAccountSubscription = App.getInstance().getObservableCache()
                .unsubscribeKey(verifyAccountSubscription, "VERIFY_ACCOUNT_REQUEST");
        if (listener != null) {
            if (error == null) {
                listener.onVerifySuccess(this);
            } else {
                listener.onVerifyFailure(this, error);
                String errorMessage = error.getMessage();
                error = ExceptionUnwrapper.unwrapUndeclared(error);
                if (error instanceof UserNotFoundException) {
                    // errorMessage stays as it is
                } else if (error instanceof UserErrorException) {
                    errorMessage = getString(R.string.error_user_error);
                } else if (error instanceof IncorrectPinException) {
                    errorMessage = getString(R.string.error_incorrect_pin);
                } else if (error instanceof SuspendedAccountException) {
                    errorMessage = getString(R.string.error_user_suspended);
                } else if (error instanceof VerifiedAccountException
                        || error instanceof UnverifiedAccountException) {
                    // errorMessage stays as it is
                } else if (!(error instanceof RetrofitError) && error instanceof IOException) {
                    errorMessage = getString(R.string.error_connectivity_problem);
                }
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(errorMessage);
            }
        }
    }

    /**
     * Stores the input on App, then asks the cache for the VERIFY_ACCOUNT_REQUEST request, whose
     * factory sends the address with two true flags. An IllegalArgumentException thrown anywhere
     * in the block is swallowed and leaves no message.
     */
    private void resendVerification(final String emailOrMobile) {
        try {
            if (InputValidator.isValidEmail(emailOrMobile) || InputValidator.isValidPhone(emailOrMobile)) {

                App.getInstance().setResentNumberOrEmail(emailOrMobile);

                verifyAccountSubscription = App.getInstance().getObservableCache()
                        .getOrCreateSubscription("VERIFY_ACCOUNT_REQUEST", new rx.functions.Func0() {

                            public rx.Observable<Void> resendObservable() {
                                // The request runs on the io scheduler and delivers on the main
                                // thread, so the observers can update views.
                                return App.getInstance().getUserRepository().getService()
                                        .resendVerification(new ResendVerificationRequestBody(
                                                emailOrMobile, true, true))
                                        .subscribeOn(rx.schedulers.Schedulers.io())
                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                            }

                            @Override
                            public Object call() {
                                return resendObservable();
                            }

                        }, verifyAccountCallback, false);
                // Progress shows only when the cache returned a subscription.
                if (verifyAccountSubscription != null) {
                    showProgress(getString(R.string.please_wait));
                }
            } else {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_invalid_email_mobile_number));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Same checks and handling as resendVerification, under the "FORGOT_PASSWORD_REQUEST" key,
     * without storing the input on App.
     */
    private void requestPasswordReset(final String emailOrMobile) {
        try {
            if (InputValidator.isValidEmail(emailOrMobile) || InputValidator.isValidPhone(emailOrMobile)) {
                // The factory builds the reset request only when the cache calls it, with the same
                // io and main thread scheduling as the verification request.
                forgotPasswordSubscription = App.getInstance().getObservableCache()
                        .getOrCreateSubscription("FORGOT_PASSWORD_REQUEST", new rx.functions.Func0() {

                            public rx.Observable<Void> forgotObservable() {
                                return App.getInstance().getUserRepository().getService()
                                        .forgotPassword(new ForgotPasswordRequestBody(emailOrMobile))
                                        .subscribeOn(rx.schedulers.Schedulers.io())
                                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                            }

                            @Override
                            public Object call() {
                                return forgotObservable();
                            }

                        }, forgotPasswordCallback, false);
                if (forgotPasswordSubscription != null) {
                    showProgress(getString(R.string.please_wait));
                }

            } else {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(getString(R.string.error_invalid_email_mobile_number));
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Returns the field's raw text, untrimmed, so the view must already exist.
     */
    public String getEmailOrMobile() {
        return emailField.getText().toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_password_forgot, container, false);
    }

    /**
     * Both the forgot-password and verify subscriptions are passed to the helper here.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Detaches the observers without naming a key, while the result handlers release theirs
        // with unsubscribeKey; onResume looks the keys up again.
        forgotPasswordSubscription = App.getInstance().getObservableCache().unsubscribe(forgotPasswordSubscription);
        verifyAccountSubscription = App.getInstance().getObservableCache().unsubscribe(verifyAccountSubscription);
    }

    /**
     * Re-attaches forgotPasswordCallback and verifyAccountCallback to any request under their keys. When none comes back
     * and DialogUtils.isDialogShowing holds for progressDialogTag, the progress is hidden so it does not stay up
     * with nothing running.
     */
    @Override
    public void onResume() {
        super.onResume();
        forgotPasswordSubscription = App.getInstance().getObservableCache()
                .subscribeCached("FORGOT_PASSWORD_REQUEST", forgotPasswordCallback, false);
        verifyAccountSubscription = App.getInstance().getObservableCache()
                .subscribeCached("VERIFY_ACCOUNT_REQUEST", verifyAccountCallback, false);
        if (forgotPasswordSubscription == null && verifyAccountSubscription == null
                && DialogUtils.isDialogShowing(getActivity(), progressDialogTag)) {
            hideProgress();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emailField = (EditText) view.findViewById(R.id.emailOrMobile);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        errorView = (TextView) view.findViewById(R.id.forgotpass_error_msg);

        // These two views are taken from the activity, not from the fragment's view, so the host
        // layout must contain them.
        headerView = (TextView) getActivity().findViewById(R.id.forgotPasswordHeaderTextView);
        descriptionView = (TextView) getActivity().findViewById(R.id.forgot_password_description);

        String pageModeValue = getActivity().getIntent().getStringExtra(pageModeKey);

        // Any value other than "resend", ignoring case, falls through to reset-password mode.
        if (pageModeValue.equalsIgnoreCase(resendModeValue)) {

            // Logs a screen view to Segment analytics, marking the verification screen as opened.
            com.segment.analytics.Analytics.with(getActivity()).screen(" ", "Resend Verification", new com.segment.analytics.Properties().putValue("Screen", "opened"));

            headerView.setText(R.string.verify_account);
            descriptionView.setText(R.string.resend_verification_label);


            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorView.setVisibility(View.GONE);
                    // An empty field shows the error view without setting its text, so it keeps
                    // its layout text or the last message shown.
                    if (emailField.getText().toString().equals("")) {
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        resendVerification(emailField.getText().toString());
                    }
                }
            });

        } else {

            // Logs the reset-password screen view to Segment analytics.
            com.segment.analytics.Analytics.with(getActivity()).screen(" ", "Reset Password Screen", new com.segment.analytics.Properties().putValue("Screen", "opened"));

            headerView.setText(R.string.forgot_password_title);
            descriptionView.setText(R.string.forgot_password_label);


            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    errorView.setVisibility(View.GONE);
                    // Same empty check as resend mode; non-empty input goes on to
                    // requestPasswordReset, which does its own format check.
                    if (emailField.getText().toString().equals("")) {
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        requestPasswordReset(emailField.getText().toString());
                    }
                }
            });


        }
    }

}
