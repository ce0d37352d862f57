/*
 * Pairs an item id with a position, both kept as strings. Gson serializes them under "id" and
 * "position", and Android can pass the pair between components as a Parcelable. writeToParcel
 * writes id then position, and CREATOR reads them back in that same order into the constructor.
 */
package com.welleren.android.client3.rest.model.request_bodies;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SendVODposRequest implements Parcelable {

    @SerializedName("id")
    private String id;
    @SerializedName("position")
    private String position;

    public SendVODposRequest(String postId, String position) {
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

    public static final Parcelable.Creator<SendVODposRequest> CREATOR = new Parcelable.Creator<SendVODposRequest>() {
        @Override
        public SendVODposRequest createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString becomes id and the
            // second becomes position, matching the write order.
            return new SendVODposRequest(source.readString(), source.readString());
        }

        @Override
        public SendVODposRequest[] newArray(int size) {
            return new SendVODposRequest[size];
        }
    };
}
