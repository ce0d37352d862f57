/*
 * Reads an HTTP response body as text, as the playlist thread uses it. It extends the raw
 * HttpDownloader type, so sizeOf and readResponse take and return Object, and sizeOf counts
 * characters rather than bytes.
 */
package com.akamai.media.hls.download;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StringHttpDownloader extends HttpDownloader {
    @Override
    int sizeOf(Object obj) {
        return lengthOf((String) obj);
    }

    int lengthOf(String str) {
        assert str != null;
        return str.length();
    }

    @Override
    String getLogTag() {
        return "StringHttpDownloader";
    }

    /**
     * Decodes with the platform default charset and rejoins lines with "\n", so CRLF endings
     * become LF and a last line without a newline gains one; cancelled is checked after each line,
     * giving null.
     */
    public String readString(BufferedInputStream bufferedInputStream) throws IOException {
        InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                break;
            } else if (this.cancelled) {
                return null;
            } else {
                stringBuilder.append(new StringBuilder(String.valueOf(readLine)).append("\n").toString());
            }
        }
        bufferedReader.close();
        inputStreamReader.close();
        bufferedInputStream.close();
        return stringBuilder.toString();
    }

    @Override
    public Object readResponse(BufferedInputStream bufferedInputStream) throws IOException {
        return readString(bufferedInputStream);
    }
}
