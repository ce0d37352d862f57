/*
 * Describes one playable item: id, title, summary, poster, CDN URL, runtime, genre, rating,
 * license start and end, manifest, media id and a list of Derivatives entries. Gson reads each
 * from the key on its field, and each has a getter and setter. Every scalar is a string, so
 * runtime, rating and the license values must be parsed by whoever uses them.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class VodResponse {

    @SerializedName("id")
    @Expose
    private String id;

    @SerializedName("title")
    @Expose
    private String title;

    @SerializedName("summary")
    @Expose
    private String summary;

    @SerializedName("poster")
    @Expose
    private String poster;

    @SerializedName("cdnurl")
    @Expose
    private String cdnurl;

    @SerializedName("runtime")
    @Expose
    private String runtime;

    @SerializedName("genre")
    @Expose
    private String genre;

    @SerializedName("rating")
    @Expose
    private String rating;

    /**
     * licensestart and licenseend are stored as unparsed text, and no code here compares them with
     * each other or with the current time.
     */
    @SerializedName("licensestart")
    @Expose
    private String licensestart;

    @SerializedName("licenseend")
    @Expose
    private String licenseend;

    @SerializedName("manifest")
    @Expose
    private String manifest;

    @SerializedName("mediaId")
    @Expose
    private String mediaId;

    /**
     * Declared as ArrayList rather than List, so Gson builds an ArrayList. It stays null when the
     * key is missing, so check before iterating.
     */
    @SerializedName("derivatives")
    @Expose
    private ArrayList<Derivatives> derivatives;


    public String getCdnurl() {
        return cdnurl;
    }

    public String getGenre() {
        return genre;
    }

    public String getId() {
        return id;
    }

    public String getLicenseend() {
        return licenseend;
    }

    public String getLicensestart() {
        return licensestart;
    }

    public String getPoster() {
        return poster;
    }

    public String getRating() {
        return rating;
    }

    public String getRuntime() {
        return runtime;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the stored list itself, so any change a caller makes shows up in this object too.
     */
    public ArrayList<Derivatives> getDerivatives() {
        return derivatives;
    }

    public String getManifest() {
        return manifest;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setCdnurl(String cdnurl) {
        this.cdnurl = cdnurl;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLicenseend(String licenseend) {
        this.licenseend = licenseend;
    }

    public void setLicensestart(String licensestart) {
        this.licensestart = licensestart;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDerivatives(ArrayList<Derivatives> derivatives) {
        this.derivatives = derivatives;
    }

    /**
     * The only setter for manifest. Gson sets the field directly from "manifest" without calling
     * it.
     */
    public void setmanifest(String mManifest) {
        this.manifest = mManifest;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }


}
