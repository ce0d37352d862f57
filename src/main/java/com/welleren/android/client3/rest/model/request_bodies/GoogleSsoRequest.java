/*
 * Request body for Google sign-in, which Gson writes as an object with the keys type, accessToken,
 * merchant, attribution and preferences. The constructor stores the five values as given, and each
 * field has a getter and setter for later reads or changes. attribution and preferences are nested
 * objects of this package's Attribution and Preferences types.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class GoogleSsoRequest {
	@SerializedName("type")
	private String type;
	@SerializedName("accessToken")
	private String accessToken;

	@SerializedName("merchant")
	private String merchant;
	@SerializedName("attribution")
	private Attribution attribution;

	@SerializedName("preferences")
	private Preferences preferences;
	/**
	 * The parameter order differs from the field order. type is the fourth argument here, though
	 * it is the first field, so callers must follow this signature.
	 */
	public GoogleSsoRequest(String accessToken, String merchant, Attribution attribution, String type, Preferences preferences) {
		this.accessToken = accessToken;
		this.merchant = merchant;
		this.attribution = attribution;
		this.type = type;
		this.preferences = preferences;
	}

	/**
	 * @return
	 * The type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 * The type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 *
	 * @return
	 * The accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}

	/**
	 *
	 * @param accessToken
	 * The accessToken
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 *
	 * @return
	 * The merchant
	 */
	public String getMerchant() {
		return merchant;
	}

	/**
	 *
	 * @param merchant
	 * The merchant
	 */
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	/**
	 *
	 * @return
	 * The attribution
	 */
	public Attribution getAttribution() {
		return attribution;
	}

	/**
	 *
	 * @param attribution
	 * The attribution
	 */
	public void setAttribution(Attribution attribution) {
		this.attribution = attribution;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
}
