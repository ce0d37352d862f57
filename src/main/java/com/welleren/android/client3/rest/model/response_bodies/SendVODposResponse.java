/*
 * Mirrors the request pair of id and position as strings, read by Gson from "id" and "position"
 * and passed between Android components as a Parcelable. Unlike the request class, it has a
 * no-argument constructor that Gson can call directly. The parcel order is id then position in
 * both directions.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SendVODposResponse implements Parcelable {

    @SerializedName("id")
    private String id;
    @SerializedName("position")
    private String position;

    public SendVODposResponse(){
        // Empty constructor.
    }

    public SendVODposResponse(String postId, String position) {
        this.id = postId;
        this.position = position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getPosition() {
        return position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.position);
    }

    public static final Parcelable.Creator<SendVODposResponse> CREATOR = new Parcelable.Creator<SendVODposResponse>() {
        @Override
        public SendVODposResponse createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the first string read becomes id and the
            // second becomes position, as they were written.
            return new SendVODposResponse(source.readString(), source.readString());
        }

        @Override
        public SendVODposResponse[] newArray(int size) {
            return new SendVODposResponse[size];
        }
    };
}
