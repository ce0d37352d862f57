/*
 * Carries a language string and an email/SMS subscription flag, which Gson serializes as
 * "defaultLanguage" and "emailSmsSubscription". The constructor fills both through the public
 * setters.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class UserPreferencesLanguageRequestBody {

    /**
     * The server sees the key, not the field name, and UserPreferencesResponseBody reads this same
     * key back.
     */
    @SerializedName("defaultLanguage")
    private String language;
    @SerializedName("emailSmsSubscription")
    private boolean mEmailSmsSubscription;


    public UserPreferencesLanguageRequestBody(String language, boolean emailSmsSubscription) {
        setLanguage(language);
        setEmailSmsSubscription(emailSmsSubscription);
    }

    public String getLanguage() {
        return language;
    }

    public boolean isEmailSmsSubscription() {
        return mEmailSmsSubscription;
    }

    public void setEmailSmsSubscription(boolean emailSmsSubscription) {
        mEmailSmsSubscription = emailSmsSubscription;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
