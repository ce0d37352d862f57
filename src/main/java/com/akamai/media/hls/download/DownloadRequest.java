/*
 * The fields are final and are never checked here, so the URL text and the parsed URL are not
 * compared, and either may differ from the Host header sent.
 */
package com.akamai.media.hls.download;

import java.net.URL;

/**
 * One GET that HttpDownloader makes: the URL as given, the URL it opens and the Host header it sends, if any.
 */
public class DownloadRequest {
    private final String urlString;
    private final URL url;
    private final String hostHeader;

    public DownloadRequest(String urlString, URL url, String hostHeader) {
        this.urlString = urlString;
        this.url = url;
        this.hostHeader = hostHeader;
    }

    public String getUrlString() {
        return this.urlString;
    }

    public URL getUrl() {
        return this.url;
    }

    public String getHostHeader() {
        return this.hostHeader;
    }
}
