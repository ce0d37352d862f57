/*
 * Sign-in credentials checked when built: the email field accepts an email or a phone number per
 * InputValidator, and the password must be non-empty, else IllegalArgumentException. It parcels
 * the two strings in order, and createFromParcel goes back through the constructor, so the checks
 * run again on unparcelling.
 */
package com.welleren.android.client3.rest.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.gson.annotations.SerializedName;
import com.welleren.android.client3.utils.InputValidator;

public class SignInRequest implements Parcelable {

    @SerializedName("email")
    private final String mEmail;

    @SerializedName("password")
    private final String mPassword;

    public SignInRequest(String email, String password) {
        Preconditions.checkArgument(InputValidator.isValidEmail(email) || InputValidator.isValidPhone(email), "Incorrect email or phone number: " + email);
        Preconditions.checkArgument(!TextUtils.isEmpty(password), "Empty password");
        mEmail = email;
        mPassword = password;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPassword() {
        return mPassword;
    }

    //
    // Parcelable
    //

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEmail);
        dest.writeString(mPassword);
    }

    public static final Creator<SignInRequest> CREATOR
            = new Creator<SignInRequest>() {

        public SignInRequest createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first string read is the email,
            // matching writeToParcel.
            return new SignInRequest(in.readString(), in.readString());
        }

        public SignInRequest[] newArray(int size) {
            return new SignInRequest[size];
        }
    };
}
