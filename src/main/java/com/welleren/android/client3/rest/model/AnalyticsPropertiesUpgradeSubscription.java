/*
 * Gson body with a username and reason; merchant is not a parameter and is always "Android".
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesUpgradeSubscription {
	@SerializedName("username")
	String username;
	@SerializedName("reason")
	String reason;
	@SerializedName("merchant")
	String merchant;

	public AnalyticsPropertiesUpgradeSubscription(String username, String reason) {
		this.username = username;
		this.reason = reason;
		this.merchant = "Android";
	}
}
