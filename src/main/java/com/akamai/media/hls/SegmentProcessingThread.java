/*
 * Runs a loop that takes segments from a SegmentsDownloader, fetches each one over HTTP,
 * optionally decrypts it with AES-CBC, and hands it to the downloader's PlaybackListener. The
 * listener's queue depth decides when the next segment is fetched. The downloader supplies the
 * segments, the request headers, whether a backup exists and whether the stream has ended. Other
 * threads stop the loop through the volatile stopRequested flag, and pause or resume it through
 * the HTTP client's cancel flag. Failed downloads are retried, can trigger a primary/backup
 * switch, and a fatal failure calls setBufferLimits(0, code) and ends the thread.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.media.hls.download.ByteArrayHttpDownloader;
import com.akamai.util.Logger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class models a running thread for downloading and providing segments
 */
public class SegmentProcessingThread extends Thread {
    /**
     * Written by stopProcessing on another thread and read at every loop check and after each
     * load; volatile makes the write visible to this thread.
     */
    private volatile boolean stopRequested;
    /**
     * Retry limit per segment; half of it (20) is the attempt at which a 404 or empty body
     * requests a primary/backup switch.
     */
    private final int maxDownloadAttempts = 40;
    /**
     * Sum of raw downloaded lengths before decryption; reset to 0 each time run starts.
     */
    private long bytesProcessed;
    /**
     * Fetch only while the listener queues fewer buffers than this; the integer 4 / 2 halves it to
     * 2 when the client reports it is out of memory.
     */
    private final int bufferThreshold = 4;
    private SegmentsDownloader downloader;
    private ByteArrayHttpDownloader httpClient;
    /**
     * The segment URL is put into %s as-is; String.format does not encode it.
     */
    private String proxyUrlFormat = "http://127.0.0.1:9421/api?function=serveFile&url=%s";
    /**
     * Reset to true at the start of run and cleared after the first failed load through the proxy
     * in mode 1, so later segments in that run go direct.
     */
    private boolean useNetsession = true;


    /* On x86 devices with API levels 14 to 20 load the spongycastle provider ahead of the system providers */
    static {
        // Runs once when the class loads; position 1 makes this provider the first one consulted
        // by Cipher.getInstance in decryptSegment.
        if (Build.CPU_ABI.startsWith("x86")
                && Build.VERSION.SDK_INT >= 14
                && Build.VERSION.SDK_INT <= 20) {
            Log.d("Android SDK HW - SegmentProcessingThread", "Enabling Spongycastle libs");
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
    }


    /**
     * Instantiates a new segment processing thread
     * @param downloader The segment downloader object
     */
    public SegmentProcessingThread(SegmentsDownloader downloader) {
        this.downloader = downloader;
        // Each thread owns its own client; stopProcessing, pauseDownload and cancelDownload all
        // act on this instance.
        httpClient = new ByteArrayHttpDownloader();
    }

    /**
     * Calculates the initialization vector for a segment
     * @param segmentInfo The segment information
     * @return The initialization vector
     */
    private byte[] getIV(SegmentInfo segmentInfo) {
        byte[] iv = null;
        CipherParams params = segmentInfo.getKey();

        // An explicit IV from the key parameters is used unchanged; if its length is not 16,
        // cipher.init fails and decryptSegment returns null.
        if (params.getIv() != null) {
            iv = params.getIv();
        } else {
            // With no explicit IV, the media sequence number fills the last four bytes big-endian
            // and the first twelve stay zero; for example, sequence 258 (0x102) gives iv[14] = 1
            // and iv[15] = 2.
            iv = new byte[16];
            int seq = segmentInfo.getSequence();
            iv[12] = (byte) (seq >>> 24);
            iv[13] = (byte) (seq >>> 16);
            iv[14] = (byte) (seq >>> 8);
            iv[15] = (byte) (seq);
        }

        return iv;
    }


    /**
     * Decrypts the segment input data
     * @param segmentInfo The segment information object
     * @param input The segment input data
     * @return Decrypted segment data
     */
    private byte[] decryptSegment(SegmentInfo segmentInfo, byte[] input) {
        byte[] output = null;
        CipherParams params = segmentInfo.getKey();
        byte[] iv = getIV(segmentInfo);

        try {

            // doFinal strips the PKCS7 padding, so the output is 1 to 16 bytes shorter than the
            // input, and the input length must be a multiple of 16.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");

            // The key bytes are used directly and must be a valid AES key length, or init throws
            // InvalidKeyException.
            SecretKeySpec key = new SecretKeySpec(params.getKey(), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            output = cipher.doFinal(input);

        } catch (NoSuchPaddingException e) {
            // Every failure path, including OutOfMemoryError on a large segment, logs and returns
            // null, and run treats null as fatal.
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            output = null;
            Logger.logError("Android SDK HW - SegmentProcessingThread", e.getLocalizedMessage());
        }

        return output;
    }


    /**
     * Stops the segment processing thread
     */
    public void stopProcessing() {
        // The flag is set before the cancel so that run, which checks stopRequested right after
        // load returns, exits instead of retrying the aborted request.
        stopRequested = true;
        // The cancel runs on a separate thread, so the caller returns without waiting for it;
        // stopDownloader then joins this thread for up to 250 ms.
        new Thread(new Runnable() {
            public void run() {
                httpClient.cancel();
            }
        }).start();
    }

    /**
     * Fetches an estimate of the number of bytes processed since the processing thread started running
     * @return The number of bytes processed
     */
    public long getBytesProcessed() {
        return bytesProcessed;
    }


    /**
     * Clears the client's cancel flag rather than setting it; getNextSegment calls it so the fetch
     * after a seek is not treated as cancelled.
     */
    public void cancelDownload() {
        httpClient.resetCancel();
    }


    public int getDownloadCount() {
        // Returns the client's getBandwidth value, which SegmentsDownloader.getDownloadedSegments
        // passes on.
        return httpClient.getBandwidth();
    }


    public void pauseDownload() {
        // Sets the client's cancel flag and aborts any load in flight; seekTo2 calls it, and run
        // then drops the segment it was working on.
        httpClient.cancel();
    }

    /**
     * This method is executed upon starting the downloading thread
     */
    public void run() {
        super.run();
        boolean doSwitch, outOfBuffers;
        SegmentInfo segment;
        byte[] buffer = null;
        String currentUrl;
        int buffersInQueue = 0;
        Logger.logDebug("Android SDK HW - SegmentProcessingThread", "Running Segment Processing Thread: " + stopRequested);
        // Per-run state starts fresh, so a restarted run counts bytes and tries the proxy again
        // from zero.
        bytesProcessed = 0;
        useNetsession = true;
        // The listener is read once and used for the whole run.
        PlaybackListener listener = downloader.getSegmentSink();
        doSwitch = false;
        while (!stopRequested) {
            outOfBuffers = false;

            try {
                // Check if there is a segment to download and room in the buffer queue
                if (downloader.hasNextSegment()) {
                    // Fetches while the queue is below the threshold, or whenever the listener
                    // reports ready; for example, with 3 buffers queued and the client out of
                    // memory, 3 < 2 fails, so the loop sleeps unless isReady is true.
                    if ((buffersInQueue = listener.getBuffersInQueue()) < (httpClient.isOutOfMemory() ? (bufferThreshold / 2) : bufferThreshold)
                            || listener.isReady()) {

                        // Get the next segment to download
                        segment = downloader.getNextSegment();

                        // getNextSegment returns null when hasNextSegment became false between the
                        // two calls; the loop just sleeps and tries again.
                        if (segment == null) {
                            sleep(200);
                        }

                        // Try to download a segment
                        if (segment != null) {
                            // Mode 2 always uses the proxy URL, mode 1 uses it until the first
                            // failure, and any other mode fetches the segment URL directly.
                            int mode = listener.getNetsessionMode();

                            // Segment download retries
                            int attempt = 0;
                            // Headers are applied for every segment, so changes to the
                            // downloader's header table reach the next request.
                            httpClient.setCookies(downloader.getHeaders());
                            buffer = null;

                            if(mode == 2 ||
                                    (mode == 1 && useNetsession)) {
                                currentUrl = String.format(proxyUrlFormat, segment.getUrl());
                            } else {
                                currentUrl = segment.getUrl();
                            }

                            // Retry loop
                            while (attempt < maxDownloadAttempts && !stopRequested) {

                                // Try to get next segment
                                Logger.logDebug("Android SDK HW - SegmentProcessingThread",
                                                "Downloading: " + currentUrl);

                                // Null means the load failed; any array, even an empty one, means
                                // a body came back.
                                buffer = httpClient.load(currentUrl,
                                        segment.getRangeHeader(),
                                        false);

                                // Returning straight after a load keeps a stop request from
                                // starting another request.
                                if (stopRequested) {
                                    return;
                                }

                                // A zero-length body counts as a failure and is flagged like a 404
                                // for the backup switch check.
                                if (buffer != null && buffer.length == 0) {
                                    buffer = null;
                                    outOfBuffers = true;
                                    Logger.logError("Android SDK HW - SegmentProcessingThread",
                                                    "Segment data size is 0");
                                }


                                // A cancel from pauseDownload ends retries whatever the buffer
                                // holds; the flag stays set so the check after the loop drops this
                                // segment.
                                if(httpClient.isCancelled()) {
                                    Logger.logDebug("Android SDK HW - SegmentProcessingThread", "Download canceled (" + currentUrl + "). Going to next segment");
                                    break;
                                }

                                if (buffer == null) {
                                    attempt++;
                                    Logger.logError("Android SDK HW - SegmentProcessingThread",
                                            "Failed to load media segment: " + segment.getRangeUrl() +
                                            " (" + currentUrl + "). Number of retries: " + attempt + ". Last HTTP code: " + httpClient.getResponseCode());

                                    // In mode 1 the first proxy failure switches this segment and
                                    // all later ones in the run to the direct URL.
                                    if(mode == 1 && useNetsession) {
                                        Logger.logDebug("Android SDK HW - SegmentProcessingThread", "There was an error while using the netsession interface");
                                        useNetsession = false;
                                        currentUrl = segment.getUrl();
                                    }

                                    // With response code 0, attempt is reset when it reaches 40,
                                    // so retries go on until a load succeeds, a cancel arrives or
                                    // stop is requested.
                                    if (httpClient.getResponseCode() == 0) {
                                        if(attempt == maxDownloadAttempts) {
                                            attempt = 0;
                                        }
                                    } else {
                                        // A switch is requested only when attempt equals exactly
                                        // 20 and a backup exists; otherwise retries continue up to
                                        // 40.
                                        if (httpClient.getResponseCode() == 404 || outOfBuffers) {
                                            if (downloader.hasBackup() && attempt == (maxDownloadAttempts / 2)) {
                                                doSwitch = true;
                                                break;
                                            }
                                        }
                                    }
                                    // At 200 ms per retry, 40 attempts spend about 8 s sleeping.
                                    sleep(200);
                                } else {
                                    outOfBuffers = false;
                                    break;
                                }
                            }

                            if(stopRequested) {
                                return;
                            }

                            // Clearing the flag and restarting the loop drops this segment; after
                            // a seek, the next getNextSegment moves to the pending seek index.
                            if(httpClient.isCancelled()) {

                                httpClient.resetCancel();
                                continue;
                            }


                            // The failed segment is dropped; resetDownloads asks the downloader
                            // thread to switch, then this thread waits up to 20 × 250 ms = 5 s,
                            // ending the wait early on stop.
                            if (doSwitch) {
                                Logger.logDebug("Android SDK HW - SegmentProcessingThread",
                                                "Primary/backup switch requested by thread processing segments");
                                downloader.resetDownloads();

                                // Give the downloader time to switch; a stop request ends the wait
                                for (int i = 0; i < 20; i++) {
                                    doSwitch = false;
                                    if (stopRequested) {
                                        break;
                                    }

                                    sleep(250);
                                }

                                doSwitch = false;
                                continue;
                            }

                            // All retries failed without a switch; with an empty queue playback
                            // cannot go on, so the listener is told and the thread ends, otherwise
                            // the loop moves on to the next segment because getNextSegment already
                            // advanced past this one.
                            if (buffer == null) {
                                Logger.logError("Android SDK HW - SegmentProcessingThread", "Failed to load media segment: " + segment.getRangeUrl());
                                if ((buffersInQueue = listener.getBuffersInQueue()) == 0) {

                                    Logger.logError("Android SDK HW - SegmentProcessingThread", "No buffers in queue. Stopping...");
                                    listener.setBufferLimits(0, httpClient.getResponseCode());
                                    return;
                                } else {
                                    Logger.logError("Android SDK HW - SegmentProcessingThread", "There are " + buffersInQueue + " buffers in queue. Retrying...");
                                    continue;
                                }
                            }

                            // Counts the downloaded bytes before decryption, padding included.
                            bytesProcessed += buffer.length;

                            // Decrypt
                            if(segment.getKey() != null) {
                                // A decryption failure notifies the listener and ends the thread.
                                buffer = decryptSegment(segment, buffer);

                                // A decryption failure is fatal even when buffers are still
                                // queued.
                                if (buffer == null) {
                                    Logger.logError("Android SDK HW - SegmentProcessingThread",
                                                    "Failed to decrypt media segment: " + segment.getRangeUrl());
                                    listener.setBufferLimits(0, httpClient.getResponseCode());
                                    return;
                                }
                            }


                            // A seek that arrived during decryption also drops the decrypted data.
                            if(httpClient.isCancelled()) {
                                httpClient.resetCancel();
                                continue;
                            }


                            // Send data to delivery thread
                            Logger.logDebug("Android SDK HW - SegmentProcessingThread",
                                            "Processing... " + segment.getUrl());
                            // A segment is last only when the playlist has its end tag and nothing
                            // remains to fetch; a live playlist never marks one.
                            boolean lastSegment = downloader.isEndOfStream() && !downloader.hasNextSegment();

                            if (lastSegment) {
                                Logger.logDebug("Android SDK HW - SegmentProcessingThread", "Last segment of the stream");
                            }

                            // The loaded flag (set by getNextSegment after a switch), load count
                            // (seek offset) and ended flag travel with the data; a false return
                            // ends the thread.
                            if (!listener.deliverSegment(segment.getRangeUrl(),
                                                         buffer,
                                                         listener.getBandwidth(),
                                                         lastSegment,
                                                         segment.isLoaded(),
                                                         segment.getStartTime(),
                                                         segment.getLoadCount(),
                                                         segment.isEnded())) {
                                Logger.logDebug("Android SDK HW - SegmentProcessingThread", "Returning...");
                                return;
                            }

                            // Clears the start/seek marker set by seekTo2 or loadPlaylist, so it
                            // is delivered with the segment only once.
                            segment.setEnded(false);
                        }
                    } else {
                        sleep(200);
                    }
                } else {
                    sleep(200);
                }
            } catch (InterruptedException e) {
                // An interrupt during a sleep is only printed; the loop keeps running until
                // stopRequested is set.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                // Other exceptions report a fatal state to the listener unless a stop is in
                // progress, but the loop still continues.
                if (!stopRequested) {
                    Logger.logError("Android SDK HW - SegmentProcessingThread",
                                    "Unexpected exception");

                    listener.setBufferLimits(0, httpClient.getResponseCode());
                }
            }
        }

        // Reached only when the loop sees stopRequested at its top; the other exits return earlier
        // without this log.
        Logger.logDebug("Android SDK HW - SegmentProcessingThread", "Segment Processing Returning");
    }
}
