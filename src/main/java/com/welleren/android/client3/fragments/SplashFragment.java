/*
 * Shows the splash screen with an English/Spanish choice. Either SplashActivity takes over after
 * two seconds, or, when Continue is tapped, the chosen language is applied and the login screen
 * opens. onViewCreated finds the views in the host activity, presets the radios from the device
 * language, shows the language panel only on the first run and posts the delayed hand-over.
 * applyLanguageSelection sets the app language from AppConfig.languages and reports the change
 * with a request whose result is ignored.
 */
package com.welleren.android.client3.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.welleren.android.client3.R;
import com.welleren.android.client3.activities.LoginActivity;
import com.welleren.android.client3.activities.SplashActivity;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.rest.model.AnalyticsPropertiesLanguageChanged;
import com.welleren.android.client3.rest.model.request_bodies.LanguageChangedRequestBody;

import java.util.Locale;

public class SplashFragment extends BaseFragment {

    private Button continueButton;
    private RadioButton englishRadioButton;
    private RadioButton spanishRadioButton;
    private final String firstRunKey = "firstTimeRunningTheApp";
    private LinearLayout languageLayout;

    /**
     * Reveals the language panel; onViewCreated calls it only on the first run.
     */
    public void showLanguageLayout() {
        languageLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up in the activity's view tree, not in the view passed to this
        // method.
        continueButton = (Button) getActivity().findViewById(R.id.continueButton);
        englishRadioButton = (RadioButton) getActivity().findViewById(R.id.englishRadioButton);
        spanishRadioButton = (RadioButton) getActivity().findViewById(R.id.spanishRadioButton);
        languageLayout = (LinearLayout) getActivity().findViewById(R.id.languageLinearLayout);

        setupLanguageRadios();
        if (App.getInstance().isFirstTime()) {
            showLanguageLayout();
        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyLanguageSelection();
                // The choice is made: the next start skips it, and Back from login leaves the app.
                App.getInstance().setFirstTime(false);
                App.getInstance().setFirstTimeLoginActivity("no");

                startActivity(LoginActivity.createIntent(getActivity()));
                getActivity().finish();
            }
        });

        // hand over to the activity after 2 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getActivity() returns null once the fragment is no longer attached, so the
                // hand-over is skipped in that case.
                SplashActivity activity = ((SplashActivity) getActivity());
                if (activity != null) {
                    ((SplashActivity) getActivity()).onSplashFinished(SplashFragment.this);
                }
            }
        }, 2000);
    }

    /**
     * A click on either radio clears the other, so one stays selected. Spanish is preselected when
     * the default locale's language name matches "Español" ignoring case, for example "español";
     * any other language preselects English.
     */
    void setupLanguageRadios() {
        englishRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spanishRadioButton.setChecked(false);
            }
        });

        spanishRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                englishRadioButton.setChecked(false);
            }
        });

        if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("Español")) {
            spanishRadioButton.setChecked(true);
        } else {
            englishRadioButton.setChecked(true);
        }
    }

    /**
     * A checked Spanish radio selects AppConfig.languages[1] and any other state selects
     * languages[0], so the array needs at least two entries. A "Language Changed" event for an
     * anonymous user is then sent with "es" or "en".
     */
    void applyLanguageSelection() {
        Language english = AppConfig.languages[0];
        Language spanish = AppConfig.languages[1];

        if (spanishRadioButton.isChecked()) {
            App.getInstance().setLanguage(spanish);


            // The event's observer ignores errors and emitted items and only logs completion, so
            // the applied language stands whether or not the send succeeds.
            AnalyticsPropertiesLanguageChanged languageChanged= new AnalyticsPropertiesLanguageChanged("es");
            App.getInstance().getUserRepository().sendLanguageChanged(new LanguageChangedRequestBody("Language Changed","anonymous",
                    languageChanged), new rx.Observer<Object>() {
                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onCompleted() {
                    Log.d("Language Changed", "onCompleted: ");
                }

                @Override
                public void onNext(Object request) {

                }
            });

        } else {
            App.getInstance().setLanguage(english);

            AnalyticsPropertiesLanguageChanged languageChanged= new AnalyticsPropertiesLanguageChanged("en");
            App.getInstance().getUserRepository().sendLanguageChanged(new LanguageChangedRequestBody("Language Changed","anonymous",
                    languageChanged), new rx.Observer<Object>() {
                @Override
                public void onError(Throwable throwable) {

                }

                @Override
                public void onCompleted() {
                    Log.d("Language Changed", "onCompleted: ");
                }

                @Override
                public void onNext(Object request) {

                }
            });
        }
    }
}
