/*
 * Builds the settings list for the profile screen by choosing one of six fixed SettingItem arrays
 * from the app's account state. getSettingItems checks the free flag or a "free" user type first,
 * then a merchant of "ANDROID", and otherwise falls through to all remaining users. Inside each
 * branch, a non-SSO login (the string "true") selects the array that adds the change-password
 * item. The arrays are field initializers, so each SettingItem is built, and its upgrade title
 * resolved, when the fragment instance is created. Each call returns a fresh ArrayList copy and
 * leaves the arrays untouched.
 */
package com.welleren.android.client3.fragments;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

/**
 * Defines the items that are displayed in the "Settings" list.
 *
 */
public class ProfileSettingsFragment extends SettingsListFragment {
	
   // -- Fields ------------------------------------------------------------

	 private SettingItem[] subscribedAndroidPasswordItems = {
		 		new SettingItem(SettingType.UPGRADE_SUBSCRIPTION, R.string.setting_upgrade_subscription, null, null),
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.CHANGE_PASSWORD, R.string.setting_change_password, ChangePasswordFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) 
		        };

	 /**
	  * Matches the array above without CHANGE_PASSWORD; the upgrade item comes first and logout
	  * last.
	  */
	 private SettingItem[] subscribedAndroidItems = {
		 		new SettingItem(SettingType.UPGRADE_SUBSCRIPTION, R.string.setting_upgrade_subscription, null, null),
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) };
	 
	 /**
	  * Here the upgrade item sits just before logout, not at the top. UPGRADE_SUBSCRIPTION,
	  * REST_DEVICE and LOGOUT carry no fragment class, so only their type tells a click handler
	  * what to do.
	  */
	 private SettingItem[] unsubscribedAndroidUpgradeItems = {
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.CHANGE_PASSWORD, R.string.setting_change_password, ChangePasswordFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.UPGRADE_SUBSCRIPTION, R.string.setting_upgrade_subscription, null, null), 
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) };

	 /**
	  * Matches the array above without the change-password entry.
	  */
	 private SettingItem[] unsubscribedAndroidItems = {
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.UPGRADE_SUBSCRIPTION, R.string.setting_upgrade_subscription, null, null), 
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) };			
	 
	 /**
	  * Has no upgrade item at all; this array and the next serve users who match neither the free
	  * checks nor the ANDROID merchant.
	  */
	 private SettingItem[] unsubscribedPasswordItems = {
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.CHANGE_PASSWORD, R.string.setting_change_password, ChangePasswordFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) };

	 /**
	  * The smallest list, with neither an upgrade nor a change-password entry.
	  */
	 private SettingItem[] unsubscribedBasicItems = {
		        new SettingItem(SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null),
		        new SettingItem(SettingType.USER_INFO, R.string.setting_user_info, UserInfoFragment.class, null),
		        new SettingItem(SettingType.REST_DEVICE, R.string.setting_reset_device, null, null),
		        new SettingItem(SettingType.CONTACT_US, R.string.setting_contact_us, ContactUsFragment.class, null),
		        new SettingItem(SettingType.LOGOUT, R.string.setting_logout, null, null) };			
	
	   // -- Overridden Methods ------------------------------------------------

	
	/**
     * Determines which settings items are to be displayed in the list.
     * @return the items,not {@code null}
     */
	@Override
	protected Iterable<SettingItem> getSettingItems() {
		// The password-change item is only offered for non-SSO logins
		if (App.getInstance().isFree() || App.getInstance().getUserType().equals("free")) {
			// getUserType() is read only when isFree() is false. getNonSsoLogin() is compared as a
			// string, so any value other than "true" counts as an SSO login, and it must not be
			// null.
			if (App.getInstance().getNonSsoLogin().equals("true")) {
				return com.google.common.collect.Lists.newArrayList(subscribedAndroidPasswordItems);
			}
			return com.google.common.collect.Lists.newArrayList(subscribedAndroidItems);
		} else if (App.getInstance().getUserMerchant() != null && App.getInstance().getUserMerchant().equals("ANDROID")) {
			// Reached only with a merchant of exactly "ANDROID" (case-sensitive); a null merchant
			// is checked before equals and goes to the final branch instead.
			if (App.getInstance().isFree()) {
				if (App.getInstance().getNonSsoLogin().equals("true")) {
					return com.google.common.collect.Lists.newArrayList(subscribedAndroidPasswordItems);
				}
				return com.google.common.collect.Lists.newArrayList(subscribedAndroidItems);
			} else {
				// Non-SSO users with the ANDROID merchant get the list with change password and
				// the trailing upgrade item.
				if (App.getInstance().getNonSsoLogin().equals("true")) {
					return com.google.common.collect.Lists.newArrayList(unsubscribedAndroidUpgradeItems);
				}
				return com.google.common.collect.Lists.newArrayList(unsubscribedAndroidItems);
			}
		} else {
			// Everyone else, including users without a merchant, gets a list with no upgrade item.
			if (App.getInstance().getNonSsoLogin().equals("true")) {
				return com.google.common.collect.Lists.newArrayList(unsubscribedPasswordItems);
			}
			return com.google.common.collect.Lists.newArrayList(unsubscribedBasicItems);
		}

    }

	/**
	 * SettingsListFragment compares this name, ignoring case, against "Account Fragment", and this
	 * value does not match it.
	 */
	@Override
	protected String getFragmentName() {
		return "Profile Fragment";
	}

}
