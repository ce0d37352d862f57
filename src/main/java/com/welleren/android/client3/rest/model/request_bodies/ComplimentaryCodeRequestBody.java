/*
 * Gson-mapped body with a single field sent under the JSON key code.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ComplimentaryCodeRequestBody {
    @SerializedName("code")
    private String code;
}
