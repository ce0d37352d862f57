/*
 * Parcelable wrapper for one client string, written to JSON under the key client and to a parcel
 * as a single string that createFromParcel passes back to the constructor.
 */
package com.welleren.android.client3.rest.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ClientNames implements Parcelable {

    @SerializedName("client")
    private String client;

    public ClientNames(String client) {

        this.client = client;
    }

    public String getClient() {
        return client;
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(client);
    }

    /**
     * No check runs on unparcelling, so a parcel holding a null string gives a ClientNames with a
     * null client.
     */
    public static final  Creator<ClientNames> CREATOR
            = new Creator<ClientNames>() {
        public ClientNames createFromParcel(Parcel in) {
            return new ClientNames(in.readString());
        }

        public ClientNames[] newArray(int size) {
            return new ClientNames[size];
        }
    };

}
