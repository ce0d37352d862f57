/*
 * Renders the items a subclass returns from getSettingItems as inflated rows inside a LinearLayout
 * and forwards row clicks to a SettingItemClickListener. onViewCreated builds one row per item,
 * skipping any whose type is in hiddenItems. It always hides the cancel-subscription view and
 * fills an optional version label. Each row carries its SettingItem as the view tag, and one
 * shared click listener reads the tag back and passes the item to whatever listener findListener
 * resolves.
 */
package com.welleren.android.client3.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welleren.android.client3.R;
import com.welleren.android.client3.app.App;

import java.util.ArrayList;

/**
 * Base fragment that shows a list of setting items and reports clicks on
 * them to a {@link SettingItemClickListener}.
 *
 */
public abstract class SettingsListFragment extends BaseFragment {

	public enum SettingType {

		ACCOUNT, REFER_A_FRIEND, CONTACT_US, CHANGE_PASSWORD, CHANGE_CREDIT_CARD, CANCEL_SUBSCRIPTION, PREFERENCES, LOGOUT, REST_DEVICE, CHANNELS_FILTER, UPGRADE_SUBSCRIPTION, USER_INFO

	}
	
	/**
	 * Represents the items that are shown in the list.
	 *
	 */
	public static final class SettingItem {

		/**
		 * String resource id for the row label; for UPGRADE_SUBSCRIPTION it is chosen by the
		 * constructor, not the caller.
		 */
		public final int titleRes;
		public final SettingsListFragment.SettingType type;
		/**
		 * May be null, as for the upgrade, reset and logout items in ProfileSettingsFragment.
		 */
		public final Class<? extends BaseFragment> fragmentClass;
		public final Bundle arguments;

		public SettingItem(SettingsListFragment.SettingType type, int titleRes, Class<? extends BaseFragment> fragmentClass, Bundle arguments) {
			// For this type the passed titleRes is ignored: when isFree() is true the label is
			// setting_upgrade_subscription, otherwise setting_cancel_subscription, fixed at
			// construction time.
			if (type == SettingType.UPGRADE_SUBSCRIPTION) {
				if (App.getInstance().isFree()) {
					this.titleRes = R.string.setting_upgrade_subscription;
				} else {
					this.titleRes = R.string.setting_cancel_subscription;
				}
			} else {
				this.titleRes = titleRes;
			}
			this.type = type;
			this.fragmentClass = fragmentClass;
			this.arguments = arguments;
		}

	}

	
	/**
	 * A listener interface for this fragment's events.
	 *
	 */
	public interface SettingItemClickListener {

		void onItemClick(SettingsListFragment fragment, SettingItem item);
		
	}

	// --- Fields ------------------------------------------------------------
	
	private LinearLayout settingsContainer = null;
	/**
	 * Types listed here are left out of the list; when it is empty, every item is shown.
	 */
	private ArrayList<SettingType> hiddenItems = new ArrayList<SettingsListFragment.SettingType>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached to the container here; the fragment framework adds the returned
        // view itself.
        return inflater.inflate(R.layout.fragment_settings_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final android.support.v4.app.FragmentActivity activity = getActivity();
		settingsContainer = (LinearLayout) view.findViewById(R.id.list);
		// getSettingItems must not return null, because the loop below iterates it directly.
		Iterable<SettingItem> items = getSettingItems();
		TextView cancelSubscriptionView = (TextView) view.findViewById(R.id.cancel_subscription);
		if (getFragmentName().equalsIgnoreCase("Account Fragment")) {
		}
		// Hide cancel subscription view
		cancelSubscriptionView.setVisibility(View.GONE);
		for (SettingItem item : items) {
			if (hiddenItems.isEmpty()) {
				View itemView = createItemView(activity, settingsContainer, item);
				settingsContainer.addView(itemView);
			} else {
				if (!hiddenItems.contains(item.type)) {
					View itemView = createItemView(activity, settingsContainer, item);
					settingsContainer.addView(itemView);
				}
			}
		}
		
		// The version label is optional in the layout, hence the null check.
		final TextView appVersionView = (TextView) view.findViewById(R.id.app_version);
		if (appVersionView != null) {
			// Stays "<unknown>" if looking up the package info throws.
			String appVersionText = "<unknown>";
			try {
				appVersionText = "WelleRen v." + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (Throwable e) { }
			
			appVersionView.setText(appVersionText);
			appVersionView.setVisibility(View.VISIBLE);
			
		}
	}
	
	
	private View createItemView(Context context, ViewGroup parent, SettingItem item) {
		
		// Create the view
		View view = LayoutInflater.from(context).inflate(R.layout.item_setting, parent, false);
		TextView titleView = (TextView) view.findViewById(R.id.item_setting_title);
		
		// Set the associated data
		titleView.setText(context.getString(item.titleRes));
		// The tag lets the single shared itemClickListener recover the item from the clicked row.
		view.setTag(item);
		view.setOnClickListener(itemClickListener);
		return view;
	}
	
	/**
	 * Determines which settings items are to be displayed in the list.
	 * @return the items,not {@code null}
	 */
	protected abstract Iterable<SettingItem> getSettingItems();

	protected abstract String getFragmentName();
	
	
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View view) {
			final SettingItem item = (SettingItem) view.getTag();
			// When no listener is found, the click is dropped.
			final SettingItemClickListener listener = findListener(SettingItemClickListener.class);
			if (listener != null) {
				listener.onItemClick(SettingsListFragment.this, item);
			}
		}
		
	};
}
