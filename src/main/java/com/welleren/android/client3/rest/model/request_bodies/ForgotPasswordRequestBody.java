/*
 * Request body that carries the email for a password reset under the JSON key email.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;

public class ForgotPasswordRequestBody {
    @SerializedName("email")
    private String email;

    public ForgotPasswordRequestBody(String emailId) {
        // TextUtils.isEmpty is true for both null and "", so either one throws
        // IllegalArgumentException before the field is set.
        Preconditions.checkArgument(!TextUtils.isEmpty(emailId));
        email = emailId;
    }

    public String getEmail() {
        return email;
    }
}
