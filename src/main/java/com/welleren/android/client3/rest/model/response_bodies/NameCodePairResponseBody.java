/*
 * Filled by Gson. UserRepository.keepIn copies each pair into the name and code columns at the
 * countries or states URI.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

/**
 * One country or state of get-countries / get-states: the name shown and its code.
 */
public class NameCodePairResponseBody {
    @SerializedName("name")
    private String name;
    @SerializedName("code")
    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
