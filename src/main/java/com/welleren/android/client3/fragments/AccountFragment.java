/*
 * Builds a fixed settings menu with two entries, change password and then preferences, and each
 * entry opens its own fragment. The constructor builds the menu once. Each time the base settings
 * list asks for its items, it gets the entries copied into a fresh list.
 */
package com.welleren.android.client3.fragments;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

public class AccountFragment extends SettingsListFragment {
    private SettingsListFragment.SettingItem[] menuItems;

    public AccountFragment() {
        this.buildMenuItems();
    }

    private void buildMenuItems() {
        // Both outcomes of the free-or-complimentary check produce the same two items in the same
        // order. The App singleton must already be set up when the fragment is constructed,
        // because this runs from the constructor.
        this.menuItems = App.getInstance().isFreeOrComp() ? new SettingsListFragment.SettingItem[]{new SettingsListFragment.SettingItem(SettingsListFragment.SettingType.CHANGE_PASSWORD, R.string.setting_change_password, ChangePasswordFragment.class, null), new SettingsListFragment.SettingItem(SettingsListFragment.SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null)} : new SettingsListFragment.SettingItem[]{new SettingsListFragment.SettingItem(SettingsListFragment.SettingType.CHANGE_PASSWORD, R.string.setting_change_password, ChangePasswordFragment.class, null), new SettingsListFragment.SettingItem(SettingsListFragment.SettingType.PREFERENCES, R.string.setting_preferences, PreferencesFragment.class, null)};
    }

    @Override
    protected Iterable<SettingsListFragment.SettingItem> getSettingItems() {
        // Guava copies the array into a new ArrayList on every call, so a caller that changes the
        // returned list does not change menuItems.
        return com.google.common.collect.Lists.newArrayList(this.menuItems);
    }

    @Override
    protected String getFragmentName() {
        return "Account Fragment";
    }
}
