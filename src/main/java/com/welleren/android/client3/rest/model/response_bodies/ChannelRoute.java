/*
 * Pairs a URL with an untyped list of parameters under the JSON keys "url" and "params". The
 * constructor sets only the URL, so params stays null until setParams runs or Gson fills it.
 */
package com.welleren.android.client3.rest.model.response_bodies;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelRoute {

    @SerializedName("url")
    private String url;

    @SerializedName("params")
    private List<Object> params;

    public ChannelRoute(String url) {
        setUrl(url);
    }

    public List<Object> getParams() {
        return params;
    }

    public void setParams(List<Object> params) {
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
