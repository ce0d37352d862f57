/*
 * Assembles a single-sign-on request from an access token object, a merchant string, an
 * attribution object, a type string and a preferences object. Gson serializes each one under the
 * key named on its field. The constructor sets all five at once, and the setters let a caller
 * replace any of them before the body is sent.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class TwitterSsoRequest {

    @SerializedName("accessToken")
    private TwitterAccesstoken accessToken;
    @SerializedName("merchant")
    private String merchant;
    @SerializedName("attribution")
    private Attribution attribution;
    @SerializedName("type")
    private String type;
    @SerializedName("preferences")
    private Preferences preferences;

    /**
     * No argument is checked, so a null passes straight into the matching field.
     */
    public TwitterSsoRequest(TwitterAccesstoken accessToken, String merchant, Attribution attribution, String type, Preferences preferences) {
        this.accessToken = accessToken;
        this.merchant = merchant;
        this.attribution = attribution;
        this.type = type;
        this.preferences = preferences;
    }

    public TwitterAccesstoken getAccessToken() {
        return accessToken;
    }

    public Attribution getAttribution() {
        return attribution;
    }

    public String getMerchant() {
        return merchant;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public String getType() {
        return type;
    }

    public void setAccessToken(TwitterAccesstoken accesstoken) {
        this.accessToken = accesstoken;
    }

    public void setAttribution(Attribution attribution) {
        this.attribution = attribution;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public void setType(String type) {
        this.type = type;
    }

}
