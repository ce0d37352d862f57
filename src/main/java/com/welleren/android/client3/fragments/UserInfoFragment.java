/*
 * Edits the account holder's first and last name. The update button checks both trimmed names
 * against length and character rules. If they pass, it shows progress and starts a request through
 * the app-wide observable cache under one key, with results going to userInfoCallback. onPause
 * detaches without dropping the cache entry, and onResume reattaches with the same key. On
 * completion the names are stored locally, an optional listener is told, account config and
 * channels are refreshed, and the screen pops itself off the back stack.
 */
package com.welleren.android.client3.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.rest.model.request_bodies.ChangeUserInfoRequestBody;
import com.welleren.android.client3.utils.AppLog;
import com.welleren.android.client3.utils.ChannelManager;
import com.welleren.android.client3.utils.DialogUtils;
import com.welleren.android.client3.utils.InputValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.functions.Func0;
import retrofit.RetrofitError;

public class UserInfoFragment extends SettingBaseFragment implements View.OnFocusChangeListener {
    /**
     * Inline error labels under the name fields. The update button's catch block fills them from
     * the raw field text.
     */
    TextView lastNameErrorText,firstNameErrorText;
    private EditText firstNameField, lastNameField;
    private Button updateButton;
    /**
     * Holds the subscription to the cached request, or null. It is set on update and in onResume,
     * and released by unsubscribeUserInfo.
     */
    private Subscription subscription;

    /**
     * The key here must match the ones used by removeCached in unsubscribeUserInfo and by
     * subscribeCached in onResume, or a paused request is not found again.
     */
    private Subscription subscribeUserInfo(final CharSequence firstName, final CharSequence lastName) {
        return App.getInstance().getObservableCache().getOrCreateSubscription("KEY_USER_INFO", new Func0() {
            public Observable<Object> createObservable() {
                // The body is built from the trimmed names passed in, not from whatever the fields
                // hold when the factory runs.
                ChangeUserInfoRequestBody userInfoRequestBody = new ChangeUserInfoRequestBody(firstName
                        .toString(), lastName.toString());
                return App.getInstance()
                        .getUserRepository().changeUserInfo(userInfoRequestBody);
            }

            @Override
            public Object call() {
                return this.createObservable();
            }
        }, userInfoCallback, false);
    }

    /**
     * With true, the request is also removed from the app cache; the completion and error handlers
     * pass true. With false, as from onPause, only this subscription is detached.
     */
    private void unsubscribeUserInfo(boolean clearCache) {
        AppLog.debug("- unSubscribeChangeUserInfo: " + clearCache);
        if(clearCache) {
            App.getInstance().getObservableCache().removeCached("KEY_USER_INFO");
        }

        if(subscription != null) {
            AppLog.debug("- unSubscribeChangeUserInfo unSubscribeChangeUserInfo.unsubscribe(): " + clearCache);
            subscription.unsubscribe();
            subscription = null;
        }

    }

    /**
     * The same observer is passed on update and on resume, so a reattached request also reports
     * here.
     */
    private Observer<Object> userInfoCallback = new Observer<Object>() {
        @Override
        public void onNext(Object data) {

        }

        @Override
        public void onError(Throwable e) {
            unsubscribeUserInfo(true);
            hideProgress();
            // Only Retrofit failures show a message. Any other throwable just closes the progress
            // dialog.
            if(e instanceof RetrofitError) {
                RetrofitError retrofitError = (RetrofitError)e;
                int errorRes;
                // Chooses the message from the failure kind. For example, CONVERSION asks the user
                // to check the input fields, and unlisted kinds get the generic text.
                switch(retrofitError.getKind()) {
                    case NETWORK:
                        errorRes = R.string.no_connection_error;
                        break;
                    case CONVERSION:
                        errorRes = R.string.please_check_your_input_fields;
                        break;
                    case HTTP:
                        errorRes = R.string.http_error;
                        break;
                    case UNEXPECTED:
                        errorRes = R.string.unexpected_error;
                        break;
                    default:
                        errorRes = R.string.something_is_wrong;
                }

                showErrorRes(errorRes);
            }

        }

        @Override
        public void onCompleted() {
            unsubscribeUserInfo(true);
            hideProgress();
            // The names are saved only if both fields are non-empty. The fields are read again
            // here, untrimmed, rather than reusing the trimmed values that were sent.
            if(!firstNameField.getText().toString().equals("") && !lastNameField.getText().toString().equals("")) {
                App.getInstance().getAccountManager().saveUserName(firstNameField
                        .getText().toString(), lastNameField.getText().toString());
                App.getInstance().setUserName(firstNameField.getText().toString(), lastNameField
                        .getText().toString());
            }

            Toast.makeText(UserInfoFragment.this.getActivity(), R.string.setting_update_userinfo_toast, Toast.LENGTH_LONG).show();
            // A null listener is skipped, so hosts do not have to implement UserInfoListener.
            UserInfoFragment.UserInfoListener listener = findListener(UserInfoFragment.UserInfoListener.class);
            if(listener != null) {
                listener.onUserInfoUpdated(UserInfoFragment.this);
            }
            // After the name change, the account config and the channel list are refreshed, and
            // then the screen closes itself.
            ChannelManager.updateAccountConfig(UserInfoFragment.this.getActivity());
            App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), true, Boolean.valueOf(false));
            UserInfoFragment.this.getActivity().getSupportFragmentManager().popBackStack();
        }
    };

    @Override
    protected int getTitleResId() {
        return R.string.setting_user_info;
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.setting_user_info;
    }

    /**
     * Called from onPause. It only detaches, so the cached request can be picked up again in
     * onResume.
     */
    protected void onUnsubscribe() {
        AppLog.debug("- unSubscribeChangeUserInfo");
        this.unsubscribeUserInfo(false);
    }

    @Override
    public void onFocusChange(View field, boolean hasFocus) {
        // No field id has its own case, so every focus loss falls through to the default and
        // clears any error set on that field.
        if(!hasFocus && field instanceof EditText) {
            EditText editField = (EditText)field;
            editField.getText().toString();

            try {
                switch(field.getId()) {
                    default:
                        editField.setError(null);
                        return;
                }
            } catch (IllegalArgumentException e) {
                editField.setError(e.getMessage());
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        this.onUnsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("- ON RESUME -");
        // Reattaches userInfoCallback to a request cached under the same key. A null result is
        // treated as no pending request.
        this.subscription = App.getInstance().getObservableCache().subscribeCached("KEY_USER_INFO", userInfoCallback, false);
        if(this.subscription == null && DialogUtils.isDialogShowing(this.getActivity(), this.progressDialogTag)) {
            this.hideProgress();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.firstNameField = (EditText)view.findViewById(R.id.userinfo_firstname);
        this.firstNameField.setTypeface(Typeface.DEFAULT);
        this.firstNameField.setOnFocusChangeListener(this);
        // Prefills the fields from the account manager's stored name, which must be non-null when
        // the view is created.
        this.firstNameField.setText(App.getInstance().getAccountManager().getUserName().getFirstName());
        this.lastNameField = (EditText)view.findViewById(R.id.userinfo_lastname);
        this.lastNameField.setTypeface(Typeface.DEFAULT);
        this.lastNameField.setOnFocusChangeListener(this);
        this.lastNameField.setText(App.getInstance().getAccountManager().getUserName().getLastName());
        this.lastNameErrorText=(TextView)view.findViewById(R.id.lastname_error_msg);
        this.firstNameErrorText=(TextView)view.findViewById(R.id.firstname_error_msg);

        this.updateButton = (Button)view.findViewById(R.id.btn_update_userinfo);
        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears both inline labels before validating, so only errors from this attempt
                // are shown.
                firstNameErrorText.setVisibility(View.GONE);
                lastNameErrorText.setVisibility(View.GONE);

                try {
                    CharSequence firstname = UserInfoFragment.this.firstNameField.getText().toString().trim();
                    CharSequence lastname = UserInfoFragment.this.lastNameField.getText().toString().trim();
                    // Each name gets bounds 1 and 20, and the last name goes through the stricter
                    // character check. The first failure throws, and no request is made.
                    InputValidator.requireNonEmptyWithLength(firstname.toString(), R.string.login_msg_fill_first_name, 1, 20);
                    InputValidator.requireTextChars(firstname.toString(), R.string.login_msg_incorrect_first_name);
                    InputValidator.requireNonEmptyWithLength(lastname.toString(), R.string.login_msg_fill_last_name, 1, 20);
                    InputValidator.requireTextCharsStrict(lastname.toString(), R.string.login_msg_incorrect_last_name);
                    // Progress is shown only after every check has passed, just before the request
                    // starts.
                    UserInfoFragment.this.showProgress(UserInfoFragment.this
                            .getString(R.string.please_wait));
                    UserInfoFragment.this.subscription = UserInfoFragment.this.subscribeUserInfo(firstname, lastname);
                } catch (IllegalArgumentException e) {
                    UserInfoFragment.this.hideProgress();
                    // Error labels are chosen again from the raw field text, with the characters
                    // InputValidator accepts in names.
                    Pattern pattern = Pattern.compile("[^a-z0-9\\s\\-,.']", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(firstNameField.getText().toString());
                    // An empty first name shows the incorrect-first-name text. Otherwise any
                    // character the pattern rejects shows the valid-first-name text: "Ann2"
                    // passes, but "Ann!" is flagged. Text made only of spaces fails validation
                    // after trimming but gets no label here.
                    if (firstNameField.getText().toString().equals("")) {
                        firstNameErrorText.setVisibility(View.VISIBLE);
                        firstNameErrorText.setText(getString(R.string.login_msg_incorrect_first_name));
                    } else if (matcher.find()) {
                        firstNameErrorText.setVisibility(View.VISIBLE);
                        firstNameErrorText.setText(getString(R.string.valid_first_name));
                    }    Matcher matcher1 = pattern.matcher(lastNameField.getText().toString());
                    // The last-name label is chosen the same way, on its own. For example, with
                    // "Ann!" and an empty last name, both labels show.
                    if (lastNameField.getText().toString().equals("")) {
                        lastNameErrorText.setVisibility(View.VISIBLE);
                        lastNameErrorText.setText(getString(R.string.login_msg_incorrect_last_name));
                    } else if (matcher1.find()) {
                        lastNameErrorText.setVisibility(View.VISIBLE);
                        lastNameErrorText.setText(getString(R.string.valid_last_name));
                    }
                }
            }
        });
        // Records an analytics screen event when the view is created.
        com.segment.analytics.Analytics.with(getActivity()).screen(" ", "User Info", new com.segment.analytics.Properties().putValue("Screen", "opened"));
    }

    /**
     * Optional host callback, called once after a successful update and before the back stack is
     * popped.
     */
    public interface UserInfoListener {
        void onUserInfoUpdated(UserInfoFragment fragment);
    }
}
