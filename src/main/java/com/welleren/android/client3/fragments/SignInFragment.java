/*
 * Runs sign-in and sign-up requests as RxJava subscriptions kept in the app's observable cache
 * under fixed keys, so a request can outlast a pause of the fragment. onPause drops both
 * subscriptions but keeps the cached requests, and onResume reattaches both observers to whatever
 * is cached. The observers store the returned token and session id, hide the progress dialog,
 * clear the cached request once it ends and report the outcome to a SignInListener found through
 * findListener. A separate observer for the sign-up-allowed check shows an error text and records
 * the entered address when sign-up is refused.
 */
package com.welleren.android.client3.fragments;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.exception.SuspendedAccountException;
import com.welleren.android.client3.rest.exception.UnverifiedAccountException;
import com.welleren.android.client3.rest.exception.UserExistsException;
import com.welleren.android.client3.rest.model.SignInRequest;
import com.welleren.android.client3.rest.model.SignInResponse;
import com.welleren.android.client3.rest.model.SignUpAllowedResponse;
import com.welleren.android.client3.rest.model.SignUpRequest;
import com.welleren.android.client3.rest.model.SignUpResponse;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.ExceptionUnwrapper;
import com.welleren.android.client3.utils.InputValidator;

public class SignInFragment extends BaseFragment {
    protected TextView errorView;
    protected EditText emailField;
    /**
     * Set by signUpAllowedObserver: true after a refused check, false after an allowed one.
     */
    protected boolean signUpNotAllowed;
    /**
     * Null while no sign-in request is attached. It is set by subscribeSignIn and onResume and
     * cleared by unsubscribeSignIn.
     */
    protected rx.Subscription signInSubscription = null;
    protected rx.Subscription signUpSubscription;
    protected boolean firstLoad = true;

    public interface SignInListener {
        void onSignedIn(SignInFragment fragment);
        void onSignInFailed(SignInFragment fragment, Throwable error);

        void onSignedUp(SignInFragment fragment, SignUpRequest signUpRequest, String status);
        void onSignUpFailed(SignInFragment fragment, Throwable error);
    }

    /**
     * With clearRequest true, the cached request is also forgotten, so onResume will not reattach
     * it. With false, this fragment only detaches and the request stays in the cache for onResume.
     */
    private void unsubscribeSignIn(boolean clearRequest) {
        AppLog.debug("- unsubscribe sign in: " + clearRequest);

        if (clearRequest) {
            App.getInstance().getObservableCache().removeCached("KEY_SIGN_IN_REQUEST");
        }
        if (this.signInSubscription != null) {

                AppLog.debug("- unsubscribe sign in subscription: " + clearRequest);

                this.signInSubscription.unsubscribe();
                this.signInSubscription = null;

        }
    }

    private void subscribeSignIn(String id, String password) {
        this.signInSubscription = signIn(id, password, this.signInObserver);
    }

    /**
     * Same rules as unsubscribeSignIn, applied to the sign-up key and subscription.
     */
    private void unsubscribeSignUp(boolean clearRequest) {
        AppLog.debug("- unSubscribeSignUp: " + clearRequest);

        if (clearRequest) {
            App.getInstance().getObservableCache().removeCached("KEY_SIGN_UP_REQUEST");
        }

        if (this.signUpSubscription != null) {

            AppLog.debug("- unSubscribeSignUp mSignUpSubscription.unsubscribe(): " + clearRequest);

            this.signUpSubscription.unsubscribe();
            this.signUpSubscription = null;
        }
    }

    /**
     * Detaches only; the request stays cached for the next onResume.
     */
    private void releaseSignIn() {
        unsubscribeSignIn(false);
    }

    /**
     * The key here must match the one used by removeCached and subscribeCached, or a paused sign-in
     * can be neither cancelled nor reattached. The request object is created inside the factory,
     * capturing id and password.
     */
    public rx.Subscription signIn(final String id, final String password, rx.Observer<SignInResponse> responseObserver) {
        return App.getInstance().getObservableCache().getOrCreateSubscription("KEY_SIGN_IN_REQUEST", new rx.functions.Func0() {
            public rx.Observable<SignInResponse> createObservable() {
                return App.getInstance().getUserRepository().signIn(new SignInRequest(id, password));
            }

            @Override
            public Object call() {
                return this.createObservable();
            }
        }, responseObserver, false);

        }

    protected rx.Observer<SignInResponse> signInObserver = new rx.Observer<SignInResponse>() {

        @Override
        public void onNext(SignInResponse response) {
            // The token and session id are stored as soon as the response arrives, before
            // onCompleted reports success.
            String token = response.getToken();
            App.getInstance().getAccountManager().setToken(token);


            String sessionId = response.getSessionId();
            App.getInstance().getAccountManager().setSessionId(sessionId);

        }

        @Override
        public void onError(Throwable e) {
            // The cache entry is cleared first, so a later onResume does not reattach to the
            // failed request.
            unsubscribeSignIn(true);
            hideProgress();
            AppLog.error("Sign In failed: %s", e);
            SignInListener listener = (SignInListener) findListener(SignInListener.class);
            if (listener != null) {
                listener.onSignInFailed(SignInFragment.this, e);
            }
            Throwable cause = ExceptionUnwrapper.unwrapUndeclared(e);
            if (cause instanceof UnverifiedAccountException || cause instanceof SuspendedAccountException) {

            } else if ("SignInFailed".equals(e.getMessage())) {

            } else {

            }
        }

        @Override
        public void onCompleted() {
            // Clears the cache entry and dismisses the progress dialog before the listener hears
            // of the success.
            unsubscribeSignIn(true);
            hideProgress();
            boolean isFirstTimeApp = false;
            if (App.getInstance().getFavoriteChannelCount() == 0) {

            }
            // Marks the app as not first time after each successful sign-in.
            App.getInstance().setFirstTime(isFirstTimeApp);

            SignInListener listener = (SignInListener) findListener(SignInListener.class);
            if (listener != null) {
                listener.onSignedIn(SignInFragment.this);

            }
        }
    };



    protected void stopSignUp() {
        AppLog.debug("- unSubscribeSignUp");
        unsubscribeSignUp(false);
    }

    protected rx.Observer<Pair<SignUpRequest, SignUpResponse>> signUpObserver = new rx.Observer<Pair<SignUpRequest, SignUpResponse>>() {
        // Holds the last emitted pair; onCompleted reads it and onError resets it to null.
        private Pair<SignUpRequest, SignUpResponse> signUpResult = null;

        @Override
        public void onNext(Pair<SignUpRequest, SignUpResponse> result) {
            this.signUpResult = result;

        }

        @Override
        public void onError(Throwable e) {
            unsubscribeSignUp(true);
            hideProgress();

            Throwable cause = ExceptionUnwrapper.unwrapUndeclared(e);

            if (cause instanceof UserExistsException) {
            }
            else if ("EmailNotAccepted".equals(e.getMessage())) {
            }
            else if ("MobileNumberNotAccepted".equals(e.getMessage())) {
            }
            else {
            }
            this.signUpResult = null;

            SignInListener listener = findListener(SignInListener.class);
            if (listener != null) {
                listener.onSignUpFailed(SignInFragment.this, e);
            }
        }

        @Override
        public void onCompleted() {
            unsubscribeSignUp(true);
            hideProgress();
            // Success is reported only if a pair arrived and its response says signed up. A stream
            // that completes with no item, or with a response that is not signed up, reports
            // nothing.
            if (this.signUpResult != null && this.signUpResult.second.isSignedUp()) {
                SignInListener listener = findListener(SignInListener.class);
                if (listener != null) {
                    listener.onSignedUp(SignInFragment.this, this.signUpResult.first, this.signUpResult.second.getStatus());
                    boolean isFirstTimeApp = false;
                    // Set only when a listener was found.
                    App.getInstance().setFirstTime(isFirstTimeApp);
                }
            }
        }
    };

    protected void subscribeSignUp(final SignUpRequest signUpRequest) {
        this.signUpSubscription = App.getInstance().getObservableCache().getOrCreateSubscription("KEY_SIGN_UP_REQUEST", new rx.functions.Func0() {
            public rx.Observable<Pair<SignUpRequest, SignUpResponse>> createObservable() {

                final ApiService apiService = App.getInstance().getUserRepository().getService();

                // The steps are: check whether this email and account type may sign up, sign up if
                // allowed, then pair the request with the response. Observing on the main thread
                // before flatMap makes the flatMap body run there.
                return apiService.isSignUpAllowed2(signUpRequest.getEmail(), signUpRequest.getAccountType().name()).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).flatMap(new rx.functions.Func1<SignUpAllowedResponse, rx.Observable<SignUpResponse>>() {
                    @Override
                    public rx.Observable<SignUpResponse> call(SignUpAllowedResponse response) {
                        // A refused check becomes an error carrying the signup_error_msg text,
                        // which reaches signUpObserver.onError instead of a sign-up call.
                        return response.isSignUpAllowed() ? apiService.signUp(signUpRequest) : rx.Observable.error(new Error(SignInFragment.this.getString(R.string.signup_error_msg)));
                    }
                }).map(new rx.functions.Func1<SignUpResponse, Pair<SignUpRequest, SignUpResponse>>() {
                    @Override
                    public Pair<SignUpRequest, SignUpResponse> call(SignUpResponse response) {
                        // Pairs the original request with the response so that onSignedUp receives
                        // both.
                        return new Pair<>(signUpRequest, response);
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            }

            @Override
            public Object call() {
                return this.createObservable();
            }
        }, this.signUpObserver, false);
    }

   protected rx.Observer<SignUpAllowedResponse> signUpAllowedObserver = new rx.Observer<SignUpAllowedResponse>() {
        @Override
        public void onNext(SignUpAllowedResponse response) {
            AppLog.debug("- signUpAllowedObserver onNext: " + response.isSignUpAllowed());

            if (!response.isSignUpAllowed()) {
                signUpNotAllowed = true;

                // This message is the exact text that onError compares against below, so the two
                // must stay the same.
                throw new Error("Sign up is not allowed");
            }
            signUpNotAllowed = false;
        }

        @Override
        public void onError(final Throwable e) {
            AppLog.debug("- signUpAllowedObserver onError: " + e.getMessage());
            // Views and resources are touched only while the fragment is attached to an activity
            // that is not destroyed.
            if(!isDetached() && getActivity() != null && !getActivity().isDestroyed()) {


                if ("Sign up is not allowed".equals(e.getMessage())) {

                    // A refusal records the flag and the current text of emailField in App.
                    App.getInstance().setHasToPreDet(true);
                    App.getInstance().setResentNumberOrEmail(emailField.getText().toString());
                }
                // A null message shows the error, but a message containing "resolve", such as
                // "Unable to resolve host", leaves the error view as it is.
                if (e.getMessage() == null || !e.getMessage().contains("resolve")) {
                    try {
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getString(R.string.error_credentials_signup));
                    } catch (Exception E) {
                        Log.e("error", "during sign up " + E.getMessage());
                    }
                }
            }
        }

        @Override
        public void onCompleted() {
            AppLog.debug("- signUpAllowedObserver onCompleted");
        }
    };
    protected void attemptSignIn(String id, String password) {


        // Invalid input does nothing: an id that is neither a valid email nor a valid phone, or an
        // empty password, returns with no progress and no feedback.
        if ((InputValidator.isValidEmail(id) || InputValidator.isValidPhone(id)) && !TextUtils.isEmpty(password)) {
            // Stored before the request is sent, so it stays set even if sign-in then fails.
            App.getInstance().getAccountManager().setEmail(id);
            showProgress(getString(R.string.signing_in));
            subscribeSignIn(id, password);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Both are detached without clearing the cache, so onResume can pick them up again.
        releaseSignIn();
        stopSignUp();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("- ON RESUME -");
        this.signInSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_SIGN_IN_REQUEST", this.signInObserver, false);
        this.signUpSubscription = App.getInstance().getObservableCache().subscribeCached("KEY_SIGN_UP_REQUEST", this.signUpObserver, false);

        // A null result is treated as no pending request; with neither request to reattach to, a
        // progress dialog still showing under progressDialogTag is dismissed.
        if (this.signInSubscription == null && this.signUpSubscription == null && DialogUtils.isDialogShowing(getActivity(), this.progressDialogTag)) {
            hideProgress();
        }
    }

}
