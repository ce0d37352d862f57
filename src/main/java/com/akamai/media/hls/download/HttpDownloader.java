/*
 * Downloads a URL over HttpURLConnection and turns the body into a value of type T chosen by the
 * subclass. load builds a request, stripping quotes and resolving hosts that contain an underscore
 * to an IP while keeping the name for the Host header. download then opens the connection with
 * user agent, referer, range and cookie headers, rejects 4xx and 5xx codes, reads the body through
 * readResponse, and onDownloaded records bandwidth, optional cookies and the final URL.
 * Connection, stream, response code, cookies and cancel flag live in fields, so an instance
 * handles one download at a time and its getters describe the latest one.
 */
package com.akamai.media.hls.download;

import android.os.Build;
import android.util.Log;

import com.akamai.media.VersionInfo;
import com.akamai.util.AndroidUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class HttpDownloader<T> {
    HttpURLConnection connection;
    BufferedInputStream inputStream;
    private long expiration;
    private int bandwidth;
    private int responseCode;
    protected boolean cancelled;
    private Hashtable<String, String> cookies;
    private String referer;
    private String processedUrl;
    private boolean outOfMemory;

    public HttpDownloader() {
        this.connection = null;
        this.inputStream = null;
        this.expiration = 0;
        this.bandwidth = 0;
        this.responseCode = 0;
        this.cancelled = false;
        this.cookies = null;
        this.referer = "";
        this.processedUrl = null;
        this.outOfMemory = false;
    }

    private int calcBandwidth(int i, long j) {
        // The result is bytes × 8 divided by milliseconds, which gives kilobits per second. For
        // example, 500000 bytes in 2000 ms gives 4000000 / 2000 = 2000. A load under 1 ms counts as 1 ms.
        return (int) ((((long) (i * 8)) / Math.max(j, 1)));
    }

    private DownloadRequest createRequest(String str) {
        DownloadRequest downloadRequest = null;
        // A null or empty URL logs and returns null, so load returns null without any network
        // access.
        if (str == null || str.isEmpty()) {
            Log.e(getLogTag(), "URL to download is null or empty");
        } else {
            Log.d(getLogTag(), "Downloading file: " + str.substring(str.lastIndexOf('/') + 1));
            // Needs a non-empty string, which the check above ensures.
            String urlString = stripQuotes(str);
            URL url;
            String hostHeader;
            try {
                url = new URL(urlString);
                // For such a host the request goes to the resolved address, while the Host header
                // keeps the original name.
                if (AndroidUtils.containsUnderscore(url.getHost())) {
                    hostHeader = url.getHost();
                    url = AndroidUtils.resolveHostToIp(url);
                } else {
                    hostHeader = null;
                }
            } catch (Exception e) {
                Log.e(getLogTag(), new StringBuilder(String.valueOf(urlString)).append(" ").append(e.getMessage()).toString());
                return downloadRequest;
            }
            downloadRequest = new DownloadRequest(urlString, url, hostHeader);
        }
        return downloadRequest;
    }

    /**
     * j is the start time taken in load, so the measured time covers connecting as well as
     * reading; z asks for cookies to be read from the response.
     */
    private T download(DownloadRequest downloadRequest, String str, boolean z, long j) {
        Object obj;
        try {
            if (!openConnection(downloadRequest, str)) {
                return null;
            }
            this.inputStream = new BufferedInputStream(this.connection.getInputStream(), 4096);
            obj = readResponse(this.inputStream);
            // A null result, as from a cancelled read, skips onDownloaded and leaves bandwidth and
            // processedUrl from the previous download.
            if (obj == null) {
                return null;
            }
            long currentTimeMillis = System.currentTimeMillis() - j;
            onDownloaded(downloadRequest.getUrlString(), z, currentTimeMillis, (T) obj);
        } catch (UnknownHostException e) {
            URL url = this.connection.getURL();
            // An unknown host whose name contains an underscore is tried again through load, which
            // resolves it anew; other hosts give null.
            return !AndroidUtils.containsUnderscore(url.getHost()) ? null : load(url.toString(), str, z);
        } catch (IOException e2) {
            try {
                // Reading the code here lets callers, such as the playlist retry loop, see codes
                // like 404 after a failed read.
                this.responseCode = this.connection.getResponseCode();
            } catch (Exception e3) {
                logError(e3, downloadRequest.getUrlString());
            }
            logError(e2, downloadRequest.getUrlString());
            return null;
        } catch (OutOfMemoryError e4) {
            // Lets callers check isOutOfMemory; nothing here clears the flag.
            this.outOfMemory = true;
            logError(e4, downloadRequest.getUrlString());
            return null;
        } catch (Exception e5) {
            logError(e5, downloadRequest.getUrlString());
            return null;
        } finally {
            // After a cancel the connection is not disconnected here; on API level 20 and lower
            // cancel disconnects it itself.
            if (!(this.connection == null || this.cancelled)) {
                this.connection.disconnect();
            }
        }
        return (T) obj;
    }

    private String formatSize(int i) {
        // Sizes above 1024 are shown in whole KB, rounded down: 5000 gives "4KB", while 1024 gives
        // "1024bytes".
        return i > 1024 ? new StringBuilder(String.valueOf(i / 1024)).append("KB").toString() : new StringBuilder(String.valueOf(i)).append("bytes").toString();
    }

    private void logCompletion(String str, long j, T t) {
        if (t != null) {
            int sizeOf = sizeOf(t);
            if (sizeOf > 0) {
                this.bandwidth = calcBandwidth(sizeOf, j);
                Log.d(getLogTag(), "Downlad complete. File: " + str.substring(str.lastIndexOf('/') + 1) + ". Size: " + formatSize(sizeOf) + ", Bandwidth: " + this.bandwidth + "KB/s");
            }
        }
    }

    private void onDownloaded(String str, boolean z, long j, T t) {
        logCompletion(str, j, t);
        if (z) {
            // Clears the stored cookies and refills them from this response's Set-Cookie headers.
            readCookies(this.connection, false, true);
        }
        this.processedUrl = resolveUrl();
        Log.i(getLogTag(), "mProcessedURL: " + this.processedUrl);
    }

    private void logError(Throwable th, String str) {
        Log.e(getLogTag(), new StringBuilder(String.valueOf(th.getClass().getCanonicalName())).append(": ").append(th).toString());
        Log.e(getLogTag(), "Url: " + str);
        th.printStackTrace();
    }

    private boolean openConnection(DownloadRequest downloadRequest, String str) throws IOException {
        // Reset first, so a failure before any response leaves 0 rather than the previous code.
        this.responseCode = 0;
        this.connection = (HttpURLConnection) downloadRequest.getUrl().openConnection();
        String format = String.format("Android SDK HW (%s; %s; %s; %s)", new Object[]{VersionInfo.versionName, Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI});
        Log.d(getLogTag(), format);
        if (!(downloadRequest.getHostHeader() == null)) {
            this.connection.setRequestProperty("Host", downloadRequest.getHostHeader());
        }
        this.connection.setRequestProperty("User-Agent", format);
        if (this.referer.length() > 0) {
            this.connection.setRequestProperty("Referer", this.referer);
        }
        if (!(str == null)) {
            // The range value is sent exactly as given, for example bytes=0-1023.
            this.connection.addRequestProperty("Range", str);
        }
        if (this.cookies != null) {
            applyCookies(this.connection, this.cookies);
        }
        this.expiration = this.connection.getExpiration();
        // getResponseCode sends the request, so every header must be set above this call.
        this.responseCode = this.connection.getResponseCode();
        // Only 400 to 599 abort; 1xx, 2xx and 3xx codes go on to readResponse.
        if (!isErrorCode(this.responseCode)) {
            return true;
        }
        Log.e(getLogTag(), "Aborting download [HTTP response code " + this.responseCode + "] for " + downloadRequest.getUrlString().substring(downloadRequest.getUrlString().lastIndexOf('/') + 1));
        return false;
    }

    private String stripQuotes(String str) {
        StringBuilder stringBuilder = new StringBuilder(str);
        if (stringBuilder.charAt(0) == '\"') {
            stringBuilder.deleteCharAt(0);
        }
        if (stringBuilder.charAt(stringBuilder.length() - 1) == '\"') {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    private boolean isErrorCode(int i) {
        return i >= 400 && i < 600;
    }

    private boolean isRedirectCode(int i) {
        return i >= 300 && i < 400;
    }

    private String resolveUrl() {
        // For a 3xx response this is the Location header, otherwise the URL the connection ended
        // at.
        return isRedirectCode(this.responseCode) ? this.connection.getHeaderField("Location") : this.connection.getURL().toString();
    }

    abstract int sizeOf(T t);

    public T load(String str, String str2, boolean z) {
        DownloadRequest createRequest = createRequest(str);
        return createRequest == null ? null : download(createRequest, str2, z, System.currentTimeMillis());
    }

    abstract String getLogTag();

    /**
     * Joins entries as name=value separated by "; ", in Hashtable enumeration order, which is not
     * defined; an empty table sends an empty Cookie header.
     */
    public void applyCookies(HttpURLConnection httpURLConnection, Hashtable<String, String> hashtable) {
        Enumeration keys = hashtable.keys();
        String str = "";
        while (keys.hasMoreElements()) {
            String str2 = (String) keys.nextElement();
            str = new StringBuilder(String.valueOf(str)).append(str2).append("=").append((String) hashtable.get(str2)).toString();
            if (keys.hasMoreElements()) {
                str = new StringBuilder(String.valueOf(str)).append("; ").toString();
            }
        }
        httpURLConnection.setRequestProperty("Cookie", str);
    }

    /**
     * z prints each new cookie to standard output and z2 clears the table first; a table given to
     * setCookies is stored by reference, so both change the caller's table.
     */
    public void readCookies(HttpURLConnection httpURLConnection, boolean z, boolean z2) {
        if (this.cookies == null) {
            this.cookies = new Hashtable();
        }
        if (z2) {
            this.cookies.clear();
        }
        // Index 0 is the status line, which has no key, so scanning starts at 1 and stops at the
        // first missing key.
        int i = 1;
        while (true) {
            String headerFieldKey = httpURLConnection.getHeaderFieldKey(i);
            if (headerFieldKey == null) {
                return;
            }
            if (headerFieldKey.equalsIgnoreCase("Set-Cookie")) {
                String headerField = httpURLConnection.getHeaderField(i);
                // Keeps only the text before the first ";", so "id=5; Path=/" stores id with value
                // 5; a header with no ";" or no "=" is skipped, and a name already present is not
                // overwritten.
                int indexOf = headerField.indexOf(";");
                if (headerField != null && indexOf > 0) {
                    headerField = headerField.substring(0, indexOf);
                    indexOf = headerField.indexOf("=");
                    if (!(indexOf == -1 || this.cookies.containsKey(headerField.substring(0, indexOf)))) {
                        this.cookies.put(headerField.substring(0, indexOf), headerField.substring(indexOf + 1));
                        if (z) {
                            System.out.println("Reading Key: " + headerField.substring(0, indexOf));
                            System.out.println("        Val: " + headerField.substring(indexOf + 1));
                        }
                    }
                }
            }
            i++;
        }
    }

    public void setCookies(Hashtable<String, String> hashtable) {
        this.cookies = hashtable;
    }

    public abstract T readResponse(BufferedInputStream bufferedInputStream) throws IOException;

    public Hashtable<String, String> getCookies() {
        // An empty table is reported as null, the same as having no cookies.
        return (this.cookies != null && !this.cookies.isEmpty()) ? this.cookies : null;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Sets the flag polled by both readResponse loops; on API level 20 and lower it also closes
     * the stream and disconnects, ignoring any error.
     */
    public void cancel() {
        Log.d(getLogTag(), "Cancel download requested");
        this.cancelled = true;
        if (Build.VERSION.SDK_INT <= 20 && this.inputStream != null) {
            try {
                this.inputStream.close();
                this.inputStream.notify();
            } catch (IOException e) {
            } catch (Exception e2) {
            }
            try {
                if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                }
            } catch (Exception e3) {
            }
        }
    }

    /**
     * cancelled stays true until this is called, so reads in later loads return null after their
     * first chunk or line.
     */
    public void resetCancel() {
        this.cancelled = false;
    }

    public int getResponseCode() {
        return this.responseCode;
    }

    public int getBandwidth() {
        return this.bandwidth;
    }

    /**
     * Taken from the connection when it opens; 0 when the response gives no expiration.
     */
    public long getExpiration() {
        return this.expiration;
    }

    public String getProcessedUrl() {
        return this.processedUrl;
    }

    public boolean isOutOfMemory() {
        return this.outOfMemory;
    }
}
