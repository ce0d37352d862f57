/*
 * Request body fixed at construction, holding the account e-mail, the code it received and the new
 * password. Gson writes them under email, code and password.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ResetPasswordRequestBody {
    @SerializedName("email")
    private String email;
    @SerializedName("code")
    private String code;
    @SerializedName("password")
    private String password;

    public ResetPasswordRequestBody(String email, String code, String password) {
        this.email = email;
        this.code = code;
        this.password = password;
    }
}
