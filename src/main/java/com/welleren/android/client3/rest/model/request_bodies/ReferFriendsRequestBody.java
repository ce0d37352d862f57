/*
 * Request body for referring friends. It carries a single email string plus a list of recipient
 * addresses, under the keys email and emailList.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferFriendsRequestBody {

    @SerializedName("email")
    private String email;
    @SerializedName("emailList")
    private List<String> emailList;

    public ReferFriendsRequestBody(String emailTitle, List<String> emails) {
        setEmail(emailTitle);
        setEmailList(emails);
    }

    public String getEmail() {
        return email;
    }

    public List<String> getEmailList() {
        return emailList;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailList(List<String> emailList) {
        // Stores the caller's list reference itself, so any later change the caller makes to that
        // list shows up in the serialized body.
        this.emailList = emailList;
    }
}
