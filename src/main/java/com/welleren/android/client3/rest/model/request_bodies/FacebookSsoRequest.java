/*
 * Request body for signing in with a Facebook access token. It combines the token object, client
 * id, redirect URI, merchant, attribution, type and the shared Preferences into one
 * Gson-serialized object. The constructor takes all seven values in a fixed order and stores each
 * as given. Getters and setters then let each field be read or replaced later.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class FacebookSsoRequest {
	/**
	 * The token is typed Accesstoken here, unlike the Google request, where accessToken is a plain
	 * String.
	 */
	@SerializedName("accessToken")
    private Accesstoken accessToken;
    @SerializedName("clientId")
    private String clientId;
    @SerializedName("redirectUri")
    private String redirectUri;
    @SerializedName("merchant")
    private String merchant;
    @SerializedName("attribution")
    private Attribution attribution;
    @SerializedName("type")
    private String type;

	@SerializedName("preferences")
	private Preferences preferences;

    /**
     * clientId, redirectUri and merchant are adjacent String parameters, so passing two of them in
     * swapped order still compiles and sends each under the wrong key.
     */
    public FacebookSsoRequest(Accesstoken accessToken,String clientId,String redirectUri,String merchant,Attribution attribution,String type,Preferences preferences) {
        this.accessToken = accessToken;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.merchant = merchant;
        this.attribution = attribution;
        this.type = type;
		this.preferences = preferences;
    }



	public Accesstoken getAccessToken() {
		return accessToken;
	}

	public Attribution getAttribution() {
		return attribution;
	}

	public String getClientId() {
		return clientId;
	}

	public String getMerchant() {
		return merchant;
	}

	public Preferences getPreferences() {
		return preferences;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public String getType() {
		return type;
	}

	public void setAccessToken(Accesstoken accessToken) {
		this.accessToken = accessToken;
	}

	public void setAttribution(Attribution attribution) {
		this.attribution = attribution;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setType(String type) {
		this.type = type;
	}
}
