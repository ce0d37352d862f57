/*
 * Gson body carrying one language value under the key language.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesLanguageChanged {

    @SerializedName("language")
    private String mLanguage;

    public AnalyticsPropertiesLanguageChanged(String language) {
        mLanguage = language;
    }
}
