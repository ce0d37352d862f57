/*
 * Holds a bitrate and a file reference, both strings, read from "bitrate" and "file". The Expose
 * marks only matter when the Gson instance is built to honor them, and in that case both fields
 * take part.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Derivatives {

    @SerializedName("bitrate")
    @Expose
    private String bitrate;

    @SerializedName("file")
    @Expose
    private String file;

    public String getBitrate() {
        return bitrate;
    }

    public String getFile() {
        return file;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
