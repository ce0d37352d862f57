/*
 * Request body for UserRepository.changePassword, fixed at construction. Gson writes the two
 * passwords under currentPassword and newPassword, and the reply carries a new token.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ChangePasswordRequestBody {
    @SerializedName("currentPassword")
    private String currentPassword;
    @SerializedName("newPassword")
    private String newPassword;

    public ChangePasswordRequestBody(String currentPassword, String newPassword) {
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
    }
}
