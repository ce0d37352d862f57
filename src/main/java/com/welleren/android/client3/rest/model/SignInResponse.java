/*
 * Holds the token and session id, filled by Gson from the keys token and sessionId and parcelled
 * as those two strings in that order.
 */
package com.welleren.android.client3.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SignInResponse implements Parcelable {

    @SerializedName("token")
    private String mToken;

    @SerializedName("sessionId")
    private String mSessionId;

    /**
     * Used by Gson, which sets the fields directly; a key missing from the JSON leaves its field
     * null.
     */
    public SignInResponse() {

    }

    public SignInResponse(String token, String sessionId) {
        mToken = token;
        mSessionId = sessionId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getToken() {
        return mToken;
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
        dest.writeString(mToken);
        dest.writeString(mSessionId);
    }

    public static final Creator<SignInResponse> CREATOR
            = new Creator<SignInResponse>() {

        public SignInResponse createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so token is read before sessionId, as
            // written.
            return new SignInResponse(
                    in.readString(),
                    in.readString()
            );
        }

        public SignInResponse[] newArray(int size) {
            return new SignInResponse[size];
        }
    };

}
