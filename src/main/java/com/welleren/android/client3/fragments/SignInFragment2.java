/*
 * Shows a sign-in screen that switches between a sign-up welcome layout and a credential login
 * layout, and runs Twitter, Google and Facebook sign-in alongside email-or-phone plus password
 * login. onViewCreated binds the views, builds the shared progress dialog and API service, picks a
 * layout from the app's stored screen choice, and wires every click handler. The Twitter and
 * Facebook flows gather a provider token and email, post an SSO request, store the returned token
 * and email in the account manager, then call fetchUserProfile. That profile's loginAction decides
 * between opening the third-party success screen and notifying a SignInListener. The Google button
 * only launches the Google sign-in intent with request code 1, and the login button passes trimmed
 * input to the inherited attemptSignIn.
 */
package com.welleren.android.client3.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.GraphRequest;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.squareup.picasso.Picasso;
import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SsoSuccessThirdPartyLogin;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.api.ApiService;
import com.welleren.android.client3.rest.model.request_bodies.Accesstoken;
import com.welleren.android.client3.rest.model.request_bodies.Attribution;
import com.welleren.android.client3.rest.model.request_bodies.FacebookSsoRequest;
import com.welleren.android.client3.rest.model.request_bodies.Preferences;
import com.welleren.android.client3.rest.model.request_bodies.TwitterAccesstoken;
import com.welleren.android.client3.rest.model.request_bodies.TwitterSsoRequest;
import com.welleren.android.client3.rest.model.response_bodies.SsoReponse;
import com.welleren.android.client3.rest.model.response_bodies.UserProfileResponseBody;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.FreeTrialTimer;
import com.welleren.android.client3.utils.InputValidator;

import java.util.Arrays;

import org.json.JSONObject;

public class SignInFragment2 extends SignInFragment {

    /**
     * Holds an email or phone number; onResume may prefill it from the app's stored resent value.
     */
    private EditText loginEditText;
    private EditText passwordEditText;

    /**
     * Package-private error labels, hidden at the start of each login tap and shown again by the
     * checks in that handler.
     */
    TextView emailErrorText;
    TextView passwordErrorText;

    private LinearLayout topLinearLayout;
    /**
     * Twitter state is written by the authorize and requestEmail callbacks and read by
     * releaseSignIn, so releaseSignIn only has data after both callbacks have run.
     */
    private com.twitter.sdk.android.core.TwitterSession twitterSession;
    private String twitterOauthToken;
    private String twitterEmail;
    private String twitterOauthTokenSecret;
    private ImageView twitterLoginImage;

    /**
     * Static, so it outlives this fragment; onViewCreated stops auto-management of any earlier
     * client before it builds a new one.
     */
    public static com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    private ImageView facebookLoginImage;
    /**
     * Facebook values are set inside the Graph "me" callback and read by that callback's SSO
     * observer.
     */
    private String facebookEmail;
    private String facebookAccessToken;

    /**
     * Assigned in onViewCreated; releaseSignIn and fetchUserProfile assume that has already run.
     */
    private ApiService apiClient;

    /**
     * Created in onViewCreated; showProgress and cancelProgressDialog call it directly, so they
     * must not run before the view exists.
     */
    private ProgressDialog progressDialog;

    private ImageView googleLoginImage;

    private Button becomeMemberButton;
    private Button changeScreenButton;
    private LinearLayout loginLinearLayout;
    private TextView loginHeader1;
    private TextView loginHeader2;
    private TextView loginHeader3;
    private TextView alreadySubscriberText;
    private TextView createAccountText;

    private LinearLayout orBarLayout;
    private TextView watchNowText;
    private TextView contactUsText;
    private TextView contactUsText2;

    private ImageView goToSignUpImage;

    /**
     * With clear set, this first drops the cached sign-in request stored under
     * KEY_SIGN_IN_REQUEST. It then unsubscribes any live inherited signInSubscription and nulls
     * it, so a repeated call leaves the subscription alone.
     */
    private void unsubscribeSignIn(boolean clear) {
        AppLog.debug("- unsubscribe sign in: " + clear);
        if (clear) {
            App.getInstance().getObservableCache().removeCached("KEY_SIGN_IN_REQUEST");
        }
        if (signInSubscription != null) {
            AppLog.debug("- unsubscribe sign in subscription: " + clear);
            signInSubscription.unsubscribe();
            signInSubscription = null;
        }
    }

    /**
     * Mirror of showSignInView: both methods set the same views, each the other way round, so a
     * view added to one must be added to the other or it keeps the previous layout's state. This
     * layout hides the credential form and "or" bar, shows the welcome headers and a grey
     * background, and loads the free sign-up artwork into the three provider buttons.
     */
    private void showSignUpView(){
        orBarLayout.setVisibility(View.GONE);
        watchNowText.setVisibility(View.VISIBLE);
        contactUsText2.setVisibility(View.VISIBLE);
        loginLinearLayout.setVisibility(View.GONE);
        changeScreenButton.setVisibility(View.VISIBLE);
        goToSignUpImage.setVisibility(View.VISIBLE);
        loginHeader1.setText(this.getString(R.string.welcome_to_welleren));
        loginHeader2.setVisibility(View.VISIBLE);
        loginHeader3.setVisibility(View.VISIBLE);
        alreadySubscriberText.setVisibility(View.VISIBLE);
        createAccountText.setVisibility(View.GONE);
        topLinearLayout.setBackgroundColor(Color.parseColor("#e7e7e7"));

        // Picasso loads the local drawable resources into the provider images, swapping artwork
        // without changing the click handlers.
        Picasso.with(getActivity())
                .load(R.drawable.sso_free_sign_up_twitter)
                .into(twitterLoginImage);

        Picasso.with(getActivity())
                .load(R.drawable.sso_free_sign_up_facebook)
                .into(facebookLoginImage);

        Picasso.with(getActivity())
                .load(R.drawable.sso_free_sign_up_google)
                .into(googleLoginImage);

    }

    /**
     * Shows the credential form, the "or" bar and the create-account link on a white background,
     * and loads the sign-in artwork into the provider buttons.
     */
    private void showSignInView(){
        orBarLayout.setVisibility(View.VISIBLE);
        watchNowText.setVisibility(View.GONE);
        contactUsText2.setVisibility(View.GONE);
        loginLinearLayout.setVisibility(View.VISIBLE);
        changeScreenButton.setVisibility(View.GONE);
        goToSignUpImage.setVisibility(View.GONE);
        loginHeader1.setText(this.getString(R.string.login_sign_in));
        loginHeader2.setVisibility(View.GONE);
        loginHeader3.setVisibility(View.GONE);
        alreadySubscriberText.setVisibility(View.GONE);
        createAccountText.setVisibility(View.VISIBLE);
        topLinearLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        Picasso.with(getActivity())
                .load(R.drawable.sso_sign_in_twitter)
                .into(twitterLoginImage);

        Picasso.with(getActivity())
                .load(R.drawable.sso_sign_in_facebook)
                .into(facebookLoginImage);

        Picasso.with(getActivity())
                .load(R.drawable.sso_sign_in_google)
                .into(googleLoginImage);

    }

    /**
     * Sends the Twitter SSO request, but only once twitterEmail is non-null and non-empty; the
     * OAuth token and secret come from the same authorize callback. The body is fixed: client
     * "android", email/SMS subscription on, language "en", platform "ANDROID" and package "free".
     * The network call runs on the IO scheduler and its result arrives on the main thread, so the
     * observer can touch views.
     */
    public void releaseSignIn(){

        if (twitterEmail!=null && !twitterEmail.equals("")) {

            // The dialog is shown only after the email check passes, so the toast branch never
            // leaves a spinner behind.
            showProgress();

            TwitterAccesstoken twitterAccesstoken = new TwitterAccesstoken();
            twitterAccesstoken.setOauthToken(twitterOauthToken);
            twitterAccesstoken.setOauthTokenSecret(twitterOauthTokenSecret);

            Attribution atribution = new Attribution();
            atribution.setClient("android");

            Preferences preferences = new Preferences();
            preferences.setEmailSmsSubscription(true);
            preferences.setDefaultLanguage("en");

            TwitterSsoRequest twitterSsoRequest = new TwitterSsoRequest(twitterAccesstoken, "ANDROID", atribution, "free", preferences);

            apiClient.sendTwitterSSO(twitterSsoRequest)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.Observer<SsoReponse>() {
                        @Override
                        public void onNext(SsoReponse ssoReponse) {
                            // Cancelled before the token check, so both outcomes end with the
                            // spinner gone.
                            cancelProgressDialog();
                            // A response with no token shows the same toast as a missing Twitter
                            // email.
                            if (ssoReponse.getToken()!=null) {

                                // Clears the cached sign-in request and marks the app as no longer
                                // first-time before the new token is stored.
                                finishSignIn();

                                App.getInstance().getAccountManager().setToken(ssoReponse.getToken());
                                App.getInstance().getAccountManager().setEmail(twitterEmail);

                                // The token is passed in directly, so the profile call does not
                                // depend on the account manager write above it.
                                fetchUserProfile(ssoReponse.getToken());
                            }else{
                                Toast.makeText(getActivity(), getString(R.string.no_email_signup_twitter), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Only logged, with the dialog cancelled; the user gets no message.
                            AppLog.info("exc", e + "");
                            cancelProgressDialog();
                        }

                        @Override
                        public void onCompleted() {
                        }
                    });
        }else{
            // Reached when requestEmail returned null or an empty string; nothing is sent.
            Toast.makeText(getActivity(), getString(R.string.no_email_signup_twitter), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks for the profile with a "Bearer " header built from the SSO token, and handles the
     * result on the main thread. A loginAction equal to exactly "show-free-or-upgrade-window"
     * opens SsoSuccessThirdPartyLogin. Any other value, or null, notifies a SignInListener if
     * findListener finds one. For example, "home" goes to the listener, and so does a missing
     * action.
     */
    public void fetchUserProfile(String token){
        apiClient.getUserProfile("Bearer "+token)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Observer<UserProfileResponseBody>() {
                    @Override
                    public void onNext(UserProfileResponseBody user_profile) {

                        String userEmail = user_profile.getEmail();

                        if (user_profile.getLoginAction()!=null){
                            if(user_profile.getLoginAction().equals("show-free-or-upgrade-window")){
                                startActivity(new Intent(getActivity(), SsoSuccessThirdPartyLogin.class));
                            }else {
                                SignInListener listener = findListener(SignInListener.class);
                                if (listener != null) {
                                    listener.onSignedIn(SignInFragment2.this);
                                }
                            }
                        }else{
                            SignInListener listener = findListener(SignInListener.class);
                            if (listener != null) {
                                listener.onSignedIn(SignInFragment2.this);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only logged, so a failed profile fetch after a good SSO
                        // leaves the user on this screen with the token already stored.
                        Log.i("erreeeeerere"," ");
                    }

                    @Override
                    public void onCompleted() {
                    }
                });

    }

    /**
     * Cancelling fires the dialog's cancel listener, unlike the inherited hideProgress used by
     * finishSignIn.
     */
    public void cancelProgressDialog(){
        progressDialog.cancel();
    }

    /**
     * Shared tail of both SSO flows: it drops the cached and live sign-in request, hides progress,
     * and clears the app's first-time flag.
     */
    public void finishSignIn(){

        unsubscribeSignIn(true);

        hideProgress();

        if (App.getInstance().getCurrentLanguage().getIndex()==0){

        }

        App.getInstance().setFirstTime(false);

    }

    public void showProgress(){
        progressDialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sign_in, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the soft keyboard each time the screen comes back.
        FreeTrialTimer.hideKeyboard(getActivity(), getView());
        // One-shot flag: it is cleared as it is read, so the login field is prefilled with the
        // resent number or email only on the first resume after the flag was set.
        if (App.getInstance().getHasToPreDet()){
            App.getInstance().setHasToPreDet(false);
            loginEditText.setText(App.getInstance().getResentNumberOrEmail());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        facebookLoginImage = (ImageView)view.findViewById(R.id.fb_login);
        googleLoginImage = (ImageView)view.findViewById(R.id.google_login);
        twitterLoginImage = (ImageView)view.findViewById(R.id.twitter_login);
        loginLinearLayout = (LinearLayout)view.findViewById(R.id.loginLinearLayout);
        changeScreenButton = (Button)view.findViewById(R.id.btn_login_change_screen);
        goToSignUpImage = (ImageView)view.findViewById(R.id.go_to_sign_up);
        loginHeader1 = (TextView)view.findViewById(R.id.login_header1);
        loginHeader2 = (TextView)view.findViewById(R.id.login_header2);
        loginHeader3 = (TextView)view.findViewById(R.id.login_header3);
        alreadySubscriberText = (TextView)view.findViewById(R.id.already_a_subscriber);
        createAccountText = (TextView)view.findViewById(R.id.create_acccount);
        topLinearLayout = (LinearLayout)view.findViewById(R.id.top_linear_layout);
        watchNowText = (TextView)view.findViewById(R.id.watch_now);
        orBarLayout = (LinearLayout)view.findViewById(R.id.or_bar);

        // Looked up in the activity's view tree, not the fragment's, so the host layout must
        // contain this id; a null result would throw when the listener is attached.
        becomeMemberButton = (Button)(getActivity().findViewById(R.id.becomeMemberButton));

        loginEditText = (EditText)view.findViewById(R.id.login);

        passwordEditText = (EditText)view.findViewById(R.id.password);

        // Password inputs are drawn in monospace by default, so resetting the typeface keeps this
        // field in the same font as the login field.
        passwordEditText.setTypeface(Typeface.DEFAULT);

        contactUsText = (TextView)view.findViewById(R.id.contact_us);
        contactUsText2 = (TextView)view.findViewById(R.id.contact_us2);

        progressDialog = new ProgressDialog(getActivity());
        // Cancelable, so the user can dismiss the spinner with back while the request carries on.
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        apiClient = App.getInstance().getUserRepository().getService();

        // Only the value "login" picks the sign-in layout; any other stored value opens the
        // sign-up layout.
        if (App.getInstance().getWelcomeOrLoginScreen().equals("login")){
            showSignInView();
        }else{
            showSignUpView();
        }

        // Casts the host to LoginActivity and stores a fresh TwitterAuthClient on it, so this
        // screen needs LoginActivity as its host. The non-SSO flag is set to "false" first so
        // later steps can tell a provider login from a password login.
        twitterLoginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getInstance().setNonSsoLogin("false");
                ((LoginActivity)getActivity()).twitterAuthClient = new com.twitter.sdk.android.core.identity.TwitterAuthClient();

                ((LoginActivity)getActivity()).twitterAuthClient.authorize(getActivity(), new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.TwitterSession>() {
                    @Override
                    public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.TwitterSession> twitterSessionResult) {

                        // The session comes from TwitterCore's active session, not from the
                        // callback result, and its token and secret feed releaseSignIn.
                        twitterSession = (com.twitter.sdk.android.core.TwitterSession) com.twitter.sdk.android.core.TwitterCore.getInstance().getSessionManager().getActiveSession();

                        TwitterAuthToken twitterAuthToken = (TwitterAuthToken) twitterSession.getAuthToken();

                        twitterOauthToken = twitterAuthToken.token;
                        twitterOauthTokenSecret = twitterAuthToken.secret;

                        // Email is requested as a second step. Only its success continues to
                        // releaseSignIn; on failure nothing is sent and no progress is shown.
                        if (((LoginActivity)getActivity()).twitterAuthClient != null) {
                            ((LoginActivity)getActivity()).twitterAuthClient.requestEmail(twitterSession, new com.twitter.sdk.android.core.Callback<String>() {
                                @Override
                                public void success(com.twitter.sdk.android.core.Result<String> userTwitter) {

                                    twitterEmail = userTwitter.data;

                                    releaseSignIn();

                                }

                                @Override
                                public void failure(com.twitter.sdk.android.core.TwitterException e) {
                                    e.getMessage();
                                }
                            });
                        }
                    }

                    @Override
                    public void failure(com.twitter.sdk.android.core.TwitterException e) {
                    }
                });
            }
        });

        // Launches Google's sign-in intent with request code 1, using the static client built
        // below in this method.
        googleLoginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getInstance().setNonSsoLogin("false");

                Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                startActivityForResult(signInIntent, 1);
            }
        });

        // Requests the email, an ID token and a server auth code for the same server client id;
        // false means no refresh token is forced.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com", false)
                .build();

        // enableAutoManage allows one managed client per id per activity, so the previous client
        // is released before a new one is built against the same activity.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(getActivity());
        }

        com.google.android.gms.common.api.GoogleApiClient.Builder b = new com.google.android.gms.common.api.GoogleApiClient.Builder(getActivity()).enableAutoManage(getActivity(), new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {

            }
        });
        // Both the Google sign-in API, configured with the options above, and the Plus API are
        // added before build.
        b.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso);
        b.addApi(com.google.android.gms.plus.Plus.API);

        googleApiClient = b.build();

        ((LoginActivity) getActivity()).callbackManager = com.facebook.CallbackManager.Factory.create();

        // Asks only for public_profile and email read permissions, which is what the email lookup
        // below relies on.
        facebookLoginImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.getInstance().setNonSsoLogin("false");
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
            }
        });

        // Cancel and error both show the same sign-in-failed toast; only onSuccess goes on to the
        // backend.
        com.facebook.login.LoginManager.getInstance().registerCallback(((LoginActivity) getActivity()).callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

            @Override
            public void onCancel() {
                Toast.makeText(getActivity(), getString(R.string.sign_in_failed_error_msg), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(com.facebook.FacebookException facebookException) {
                Toast.makeText(getActivity(), getString(R.string.sign_in_failed_error_msg), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {

                // The token string is kept in a field so the Graph callback can put it into the
                // SSO body.
                facebookAccessToken = loginResult.getAccessToken().getToken()+"";

                // The "me" request runs asynchronously, and its callback builds and sends the
                // backend SSO request.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json, com.facebook.GraphResponse response) {

                        // The backend call is made only when response.getError() is null. Otherwise the
                        // callback ends with no toast and no progress dialog.
                        if (response.getError() == null) {

                            // optString returns "" for a missing key, so an account without an
                            // email falls through to the no-email toast.
                            facebookEmail = json.optString("email");

                            if (facebookEmail != null && !facebookEmail.equals("")) {

                                String authTokenFinal = facebookAccessToken;
                                String facebookAppId = getString(R.string.facebook_app_id);
                                String applicationId1 = "https://app.streaming.example/";
                                String mobile1 = "ANDROID";
                                // Fixed values: platform "ANDROID", package "free", client
                                // "android", subscription on and language "en", the same as the
                                // Twitter body.
                                String user_package1 = "free";      //user_package part

                                Attribution attribution = new Attribution();
                                attribution.setClient("android");

                                Preferences preferences = new Preferences();
                                preferences.setEmailSmsSubscription(true);
                                preferences.setDefaultLanguage("en");

                                // Wraps the Facebook token as a bearer token with a fixed
                                // expires_in string, not the token's real expiry.
                                Accesstoken accessTokenBody = new Accesstoken();
                                accessTokenBody.setAccess_token(authTokenFinal);
                                accessTokenBody.setToken_type("bearer");
                                accessTokenBody.setExpires_in("345643");

                                FacebookSsoRequest facebookSsoRequest = new FacebookSsoRequest(accessTokenBody, facebookAppId, applicationId1, mobile1, attribution, user_package1, preferences);

                                // Logs out of the Facebook SDK after the token string has been
                                // copied into the request, so the next tap starts a new Facebook
                                // login.
                                com.facebook.login.LoginManager.getInstance().logOut();

                                showProgress();

                                try {
                                    apiClient.sendFacebookSSO(facebookSsoRequest)
                                            .subscribeOn(rx.schedulers.Schedulers.io())
                                            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                                            .subscribe(new rx.Observer<SsoReponse>() {
                                                @Override
                                                public void onNext(SsoReponse ssoReponse) {

                                                    // Unlike the Twitter flow, finishSignIn runs before
                                                    // the token check, so even a tokenless response
                                                    // clears the sign-in state and hides progress before
                                                    // the toast.
                                                    finishSignIn();

                                                    if (ssoReponse.getToken() != null) {

                                                        App.getInstance().getAccountManager().setToken(ssoReponse.getToken());
                                                        App.getInstance().getAccountManager().setEmail(facebookEmail);

                                                        fetchUserProfile(ssoReponse.getToken());

                                                    } else {
                                                        Toast.makeText(getActivity(), getString(R.string.no_email_signup_facebook), Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    // Only the dialog is cancelled; no message is shown.
                                                    cancelProgressDialog();
                                                }

                                                @Override
                                                public void onCompleted() {
                                                }
                                            });
                                } catch (Exception e) {

                                }
                            } else {
                                Toast.makeText(getActivity(), getString(R.string.no_email_signup_facebook), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                // The fields list must include email, or the email lookup above always yields "".
                // Parameters must be set before request.executeAsync() is called.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,email,name");
                request.setParameters(parameters);
                request.executeAsync();
            }
        });

        ((TextView) view.findViewById(R.id.login_header)).setText(R.string.login_label_already_member);
        ((TextView) view.findViewById(R.id.login_sub_header)).setText(R.string.login_label_watch_now);

        emailErrorText = (TextView)view.findViewById(R.id.email_error_msg);
        passwordErrorText = (TextView)view.findViewById(R.id.password_error_msg);

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks this as a password login, the opposite of the "false" set by the three
                // provider buttons.
                App.getInstance().setNonSsoLogin("true");

                // Both error labels are hidden first, so each tap shows only the errors for the
                // current input.
                emailErrorText.setVisibility(View.GONE);
                passwordErrorText.setVisibility(View.GONE);

                CharSequence email = loginEditText.getText();
                CharSequence password = passwordEditText.getText();

                // A hash of the password as typed is stored, before trimming and before any check.
                App.getInstance().setUserPassword(password + "");

                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    attemptSignIn(email.toString().trim(), password.toString().trim());
                } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(password)){
                    emailErrorText.setText(getString(R.string.error_enter_email_login));
                    emailErrorText.setVisibility(View.VISIBLE);
                    passwordErrorText.setVisibility(View.VISIBLE);
                }else if(TextUtils.isEmpty(email)){
                    emailErrorText.setText(getString(R.string.error_enter_email_login));
                    emailErrorText.setVisibility(View.VISIBLE);
                }else if(TextUtils.isEmpty(password)){
                    passwordErrorText.setVisibility(View.VISIBLE);
                }

                // to validate email or number:
                if (!TextUtils.isEmpty(email) && !InputValidator.isValidEmail(email.toString()) && !InputValidator.isValidPhone(email.toString())) {
                    emailErrorText.setVisibility(View.VISIBLE);
                    emailErrorText.setText(getString(R.string.error_invalid_email_mobile_number));
                }
            }
        });

        // Delegates to the host's SignInNavigator, doing nothing when none is found.
        becomeMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInNavigator navigator = findListener(SignInNavigator.class);
                if (navigator != null) {
                    navigator.onBecomeMemberClicked(SignInFragment2.this);
                }
            }
        });

        // Both contact-us links fire the same navigator callback; one is shown in each layout.
        contactUsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInNavigator navigator = findListener(SignInNavigator.class);
                navigator.onContactUsClicked(SignInFragment2.this);
            }
        });

        contactUsText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInNavigator navigator = findListener(SignInNavigator.class);
                navigator.onContactUsClicked(SignInFragment2.this);
            }
        });

        // Forgot-password and resend-verification both go through the navigator, with a null
        // check.
        view.findViewById(R.id.hint_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInNavigator navigator = findListener(SignInNavigator.class);
                if (navigator != null) {
                    navigator.onForgotPasswordClicked(SignInFragment2.this);
                }
            }
        });

        view.findViewById(R.id.hint_resend_verification).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInNavigator navigator = findListener(SignInNavigator.class);
                if (navigator != null) {
                    navigator.onResendVerificationClicked(SignInFragment2.this);
                }
            }
        });

        // Stores "login" so the next onViewCreated also opens the sign-in layout, then switches
        // this screen at once.
        changeScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getInstance().setWelcomeOrLoginScreen("login");
                showSignInView();
            }
        });

        // Asks the host LoginActivity to show sign-up, so this cast also requires that host.
        goToSignUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity)getActivity()).showSignUp();
            }
        });

        // Stores "welcome" before starting a new LoginActivity, so any SignInFragment2 created
        // afterwards opens the sign-up layout.
        createAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.getInstance().setWelcomeOrLoginScreen("welcome");
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

    }

    /**
     * Navigation actions the host handles; listeners look it up with findListener and pass this
     * fragment as the source.
     */
    public interface SignInNavigator {
        void onBecomeMemberClicked(SignInFragment2 fragment);
        void onForgotPasswordClicked(SignInFragment2 fragment);
        void onResendVerificationClicked(SignInFragment2 fragment);
        void onContactUsClicked(SignInFragment2 fragment);
    }

}
