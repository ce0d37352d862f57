/*
 * Gson body with a default language string and an email/SMS subscription flag, nested in the
 * sign-in requests. Unlike UserPreferences, it accepts any language string without a check.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class Preferences {

    @SerializedName("defaultLanguage")
    String defaultLanguage;

    @SerializedName("emailSmsSubscription")
    boolean emailSmsSubscription;

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Returns false until the setter is called, because the boolean field defaults to false.
     */
    public boolean getEmailSmsSubscription() {
        return emailSmsSubscription;
    }

    public void setDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public void setEmailSmsSubscription(boolean emailSmsSubscription) {
        this.emailSmsSubscription = emailSmsSubscription;
    }

}
