/*
 * Shows a language spinner and an updates check box, loads the stored subscription flag from the
 * user repository, and saves both back when submit is pressed. onViewCreated binds the views,
 * fills the spinner from AppConfig.languages, preselects the current language and starts the load.
 * The load callback sets the check box and records emailSmsSubscribed as the baseline for change
 * detection. savePreferences sends a request only when the language or the check box differs from
 * that baseline. A successful save applies the language, notifies a PreferencesListener, refreshes
 * account config and channels, and restarts the hosting activity.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;
import com.welleren.android.client3.app.AppConfig;
import com.welleren.android.client3.model.channel.Language;
import com.welleren.android.client3.rest.model.request_bodies.UserPreferencesLanguageRequestBody;
import com.welleren.android.client3.rest.model.response_bodies.UserPreferencesResponseBody;
import com.welleren.android.client3.session.UserRepository;
import com.welleren.android.client3.utils.ChannelManager;
import com.welleren.android.client3.utils.FilterableArrayAdapter;

import retrofit.RetrofitError;

/**
 * Lets the user choose the app language and the e-mail/SMS updates subscription.
 *
 */
public class PreferencesFragment extends SettingBaseFragment {

	/**
	 * Resolved through findListener and called once a save completes, before the activity
	 * restarts.
	 */
	public interface PreferencesListener {

		void onPreferencesSaved(PreferencesFragment fragment);

	}

	// --- Fields ------------------------------------------------------------

	private Spinner languageSpinner;
	private Button submitButton;

	private CheckBox sendUpdatesCheckBox;
	/**
	 * Subscription flag as last loaded from the server; it stays false until the load callback
	 * delivers it, and savePreferences compares the check box against it.
	 */
	private boolean emailSmsSubscribed;
	private String appTag;
	
	// --- Methods -----------------------------------------------------------

	private void savePreferences() {
		
		// The spinner is filled from AppConfig.languages, so the selected item is always a
		// Language.
		final Language language = (Language) languageSpinner.getSelectedItem();
		// Nothing is sent and no progress is shown unless something changed. The language is
		// compared by getNameRes(), the string resource id used as its label; the check box is
		// compared against the loaded flag.
		boolean shouldSave = language.getNameRes() != App.getInstance().getCurrentLanguage().getNameRes() || sendUpdatesCheckBox.isChecked() != emailSmsSubscribed;
		if (shouldSave) {
			showProgress(getString(R.string.please_wait));
			// The request carries the locale's language code and the check box state; the progress
			// shown above stays visible until an onError or onCompleted of savePreferencesCallback
			// hides it.
			UserPreferencesLanguageRequestBody requestBody = new UserPreferencesLanguageRequestBody(language.getLocale().getLanguage(), sendUpdatesCheckBox.isChecked());
			App.getInstance().getUserRepository().updatePreferences(requestBody, savePreferencesCallback);
		}
	}
	
	
	private void loadPreferences() {
		App.getInstance().getUserRepository().getPreferences(loadPreferencesCallback);
	}
	
	// --- Overridden Methods ------------------------------------------------

	@Override
	protected int getTitleResId() {
		return R.string.setting_preferences;
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.settings_preferences;
	}

	// --- Event Callbacks ---------------------------------------------------

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Read before the spinner is built so that the preselection below matches the language the
		// app is using now.
		final Language currentPrefs = App.getInstance().getCurrentLanguage();
		languageSpinner = (Spinner) view.findViewById(R.id.spinner_languages);
		sendUpdatesCheckBox = (CheckBox) view.findViewById(R.id.sendUpdatesCheckBox);
		appTag = App.favoritesScope;
		
		// Create filterable array adapter
		final FilterableArrayAdapter<Language> languageAdapter = new FilterableArrayAdapter<Language>(getActivity(), R.layout.setting_spinner_item, AppConfig.languages) {
			
			// Both the closed spinner and its drop-down rows show the language's name string;
			// isDropDownView is not consulted.
			@Override
			protected void bindView(View view, Language item, boolean isDropDownView) {
				Context context = view.getContext();
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(context.getString(item.getNameRes()));
			}
		};
		languageAdapter.setDropDownViewResource(R.layout.setting_spinner_item_dropdown);
		// submitButton must be bound before loadPreferences runs, because the load error path
		// disables it.
		submitButton = (Button) view.findViewById(R.id.btn_submit);
		
		// Load prefs
		loadPreferences();
		
		languageSpinner.setAdapter(languageAdapter);
		// Positions are hard-wired: English must be item 0 and Spanish item 1 of
		// AppConfig.languages, and a current language with any other name resource throws
		// IllegalArgumentException during view setup.
		switch (currentPrefs.getNameRes()) {
			case R.string.language_english:
				languageSpinner.setSelection(0);
				break;
			case R.string.language_spanish:
				languageSpinner.setSelection(1);
				break;
			default:
				throw new IllegalArgumentException("Unknown language: " + getString(currentPrefs.getNameRes()));
		}
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePreferences();
			}
		});
		
		// Track event
		com.segment.analytics.Analytics.with(getActivity()).screen(" ", "Preference", new com.segment.analytics.Properties().putValue("Screen", "opened"));
	}
	
	/**
	 * Handles the update request; the response body is ignored, and only error or completion
	 * change anything.
	 */
	UserRepository.ResponseCallback<Object> savePreferencesCallback = new UserRepository.ResponseCallback<Object>() {
		@Override
		public void onNext(final Object ignore) {
		}

		@Override
		public void onError(final Throwable throwable) {
			hideProgress();
			// NETWORK and HTTP RetrofitErrors show the connectivity message; every other
			// failure (the app's typed exceptions too) shows the generic update error.
			if (throwable instanceof RetrofitError && (((RetrofitError) throwable).getKind() == RetrofitError.Kind.NETWORK || ((RetrofitError) throwable).getKind() == RetrofitError.Kind.HTTP)) {
				showErrorMessage(getString(R.string.error_connectivity_problem));
			} else {
				showErrorMessage(getString(R.string.unable_to_update_preferences));
			}
			// The account config is refreshed even after a failed update.
			ChannelManager.updateAccountConfig(getActivity());
		}

		@Override
		public void onCompleted() {
			hideProgress();
			
			// Takes the spinner selection as it stands when the response arrives and makes it the
			// app language.
			Language selectedLanguage = (Language) languageSpinner.getSelectedItem();
			App.getInstance().setLanguage(selectedLanguage);
      
			Toast.makeText(getActivity(), R.string.setting_update_preference_toast, Toast.LENGTH_LONG).show();
			if (selectedLanguage.getIndex() == 0) {
				
			}
			
			final PreferencesListener listener = findListener(PreferencesListener.class);
			if (listener != null) {
				listener.onPreferencesSaved(PreferencesFragment.this);
			}
			
			// Refresh the account config and the channels
			ChannelManager.updateAccountConfig(getActivity());
			App.getInstance().getChannelManager().updateChannels(null, App.getInstance().getRefreshTracker(), true, false);
			
			// Restart activity
			Intent intent = getActivity().getIntent();
			// The activity is relaunched from its own starting intent with CLEAR_TOP and NEW_TASK,
			// so its screens are rebuilt under the newly set language.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	};

	/**
	 * Runs once per view creation; of the loaded preferences, only the subscription flag is used.
	 */
	UserRepository.ResponseCallback<UserPreferencesResponseBody> loadPreferencesCallback = new UserRepository.ResponseCallback<UserPreferencesResponseBody>() {

		@Override
		public void onNext(final UserPreferencesResponseBody userPrefs) {
			emailSmsSubscribed = userPrefs.isEmailSmsSubscription();
			sendUpdatesCheckBox.setChecked(emailSmsSubscribed);
		}

		@Override
		public void onError(final Throwable throwable) {
			// Without loaded preferences the baseline flag is unknown, so saving stays blocked for
			// this view.
			submitButton.setEnabled(false);
		}

		@Override
		public void onCompleted() {
		}
	};

}
