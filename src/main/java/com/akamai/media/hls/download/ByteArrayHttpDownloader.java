/*
 * Reads a whole HTTP response body into a byte array for the download flow in HttpDownloader,
 * which calls readResponse and uses sizeOf to compute bandwidth.
 */
package com.akamai.media.hls.download;

import java.io.BufferedInputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class ByteArrayHttpDownloader extends HttpDownloader<byte[]> {
    @Override
    int sizeOf(byte[] bArr) {
        assert bArr != null;
        return bArr.length;
    }

    @Override
    String getLogTag() {
        return "ByteArrayHttpDownloader";
    }

    /**
     * Copies 4096-byte chunks into a buffer that starts at 2 MiB and grows as needed; cancelled is
     * checked after each read that returns data, and a set flag gives null.
     */
    public byte[] readBytes(BufferedInputStream bufferedInputStream) throws IOException {
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(2097152);
        byte[] bArr = new byte[4096];
        while (true) {
            int read = bufferedInputStream.read(bArr);
            if (read == -1) {
                bufferedInputStream.close();
                return byteArrayBuffer.toByteArray();
            } else if (this.cancelled) {
                return null;
            } else {
                byteArrayBuffer.append(bArr, 0, read);
            }
        }
    }

    @Override
    public byte[] readResponse(BufferedInputStream bufferedInputStream) throws IOException {
        return readBytes(bufferedInputStream);
    }
}
