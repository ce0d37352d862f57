/*
 * Request body for UserRepository.changeUserInfo, fixed at construction and sent with the bearer
 * token. Gson writes the names under firstName and lastName.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

public class ChangeUserInfoRequestBody {
    @SerializedName("firstName")
    private String firstName;
    @SerializedName("lastName")
    private String lastName;

    public ChangeUserInfoRequestBody(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }
}
