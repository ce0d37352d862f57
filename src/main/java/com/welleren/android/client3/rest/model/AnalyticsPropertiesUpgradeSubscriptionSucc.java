/*
 * Gson body with a user id, plan type and payment type under camel-case keys; the constructor
 * fixes merchant to "Android".
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesUpgradeSubscriptionSucc {
	@SerializedName("userId")
	String userId;
	@SerializedName("planType")
	String planType;
	@SerializedName("merchant")
	String merchant;
	@SerializedName("paymentType")
	String paymentType;

	public AnalyticsPropertiesUpgradeSubscriptionSucc(String userId, String planType, String paymentType) {
		this.userId = userId;
		this.planType = planType;
		this.merchant = "Android";
		this.paymentType = paymentType;
	}
}
