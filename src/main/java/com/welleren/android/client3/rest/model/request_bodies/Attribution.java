/*
 * Single-field body nested in the Facebook and Google sign-in requests and sent under the key
 * client. The field is package-private, so classes in this package can also set it directly.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class Attribution {
    @SerializedName("client")
    String client;

    /**
     *
     * @return
     *     The client
     */
    public String getClient() {
        return client;
    }

    /**
     *
     * @param client
     *     The client
     */
    public void setClient(String client) {
        this.client = client;
    }

}
