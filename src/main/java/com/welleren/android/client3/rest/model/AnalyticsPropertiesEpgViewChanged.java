/*
 * Gson body carrying one view name under the key view.
 */
package com.welleren.android.client3.rest.model;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPropertiesEpgViewChanged {

    @SerializedName("view")
    private String mView;

    public AnalyticsPropertiesEpgViewChanged(String view) {
        mView = view;
    }
}
