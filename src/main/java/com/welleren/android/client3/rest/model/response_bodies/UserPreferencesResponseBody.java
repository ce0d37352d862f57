/*
 * Reads the user's email/SMS subscription flag and default language from the same JSON keys the
 * language request body writes. The constructor fills both fields through the setters.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

public class UserPreferencesResponseBody {

    /**
     * A missing key leaves this primitive false, which looks the same as an explicit false.
     */
    @SerializedName("emailSmsSubscription")
    private boolean mEmailSmsSubscription;
    /**
     * Gson reads this from the JSON key "defaultLanguage", the key update-preferences writes.
     * Renaming the field leaves the key unchanged.
     */
    @SerializedName("defaultLanguage")
    private String mDefaultLanguage;


    public UserPreferencesResponseBody(boolean mEmailSmsSubscription, String mDefaultLanguage) {
        setmEmailSmsSubscription(mEmailSmsSubscription);
        setmDefaultLanguage(mDefaultLanguage);
    }

    /**
     * The String getter keeps the m prefix while the boolean getter drops it, so callers must use
     * these exact names.
     */
    public String getmDefaultLanguage() {
        return mDefaultLanguage;
    }

    public boolean isEmailSmsSubscription() {
        return mEmailSmsSubscription;
    }

    public void setmDefaultLanguage(String mDefaultLanguage) {
        this.mDefaultLanguage = mDefaultLanguage;
    }

    public void setmEmailSmsSubscription(boolean mEmailSmsSubscription) {
        this.mEmailSmsSubscription = mEmailSmsSubscription;
    }
}
