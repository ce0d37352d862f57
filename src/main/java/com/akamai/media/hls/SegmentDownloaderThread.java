/*
 * Keeps a live playlist refreshed on its own thread until the stream ends, a stop is requested or
 * a reload fails. The run loop polls every 200 ms until nextFetchTime passes. It then either waits
 * out the remaining segments at end of stream or calls reloadPlaylist, which downloads through the
 * StringHttpDownloader with retries, hands the text to the SegmentsDownloader to parse and sets
 * the next deadline from the last segment duration. Other threads can request a primary/backup
 * switch, which this thread performs before its next download attempt, or a stop.
 */
package com.akamai.media.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.media.hls.download.StringHttpDownloader;
import com.akamai.util.Logger;

public class SegmentDownloaderThread extends Thread {
    /**
     * Up to 40 attempts per reload; with the 200 ms pause after each failure, that is at least 8
     * seconds before giving up.
     */
    private final int maxRetries;
    /**
     * Set by requestBackupSwitch, possibly from another thread, and consumed by checkBackupSwitch,
     * which performs the switch and clears it.
     */
    private boolean backupSwitchPending;
    /**
     * The constructor's new Time() starts at the epoch, so the first pass of the run loop reloads
     * at once.
     */
    private Time nextFetchTime;
    private Time lastSwitchTime;
    /**
     * Counts reloads in a row that found no new playlist; it makes the delay in nextRetryDelay
     * grow and is reset to 0 when the playlist changes.
     */
    private int retryStep;
    private SegmentsDownloader playlist;
    /**
     * Volatile so the run loop and the retry loop see a stop set from another thread.
     */
    private volatile boolean stopRequested;
    private int segmentCount;
    private int targetDuration;
    private long totalBytes;
    private StringHttpDownloader playlistDownloader;

    public SegmentDownloaderThread(SegmentsDownloader segmentsDownloader) {
        this.maxRetries = 40;
        this.backupSwitchPending = false;
        this.nextFetchTime = null;
        this.lastSwitchTime = null;
        this.retryStep = 0;
        this.segmentCount = 0;
        this.targetDuration = 0;
        this.totalBytes = 0L;
        this.playlist = segmentsDownloader;
        this.stopRequested = false;
        this.nextFetchTime = new Time();
        this.playlistDownloader = new StringHttpDownloader();
    }

    private String downloadPlaylist(String str) {
        int i = 0;
        String str2 = null;
        // Returns null or empty text after maxRetries failures, or when stopped, which ends
        // retrying without another pause.
        while (i < this.maxRetries && !this.stopRequested) {
            // Runs before every attempt, so a pending switch takes effect on the next request,
            // which then reads the newly active URL.
            checkBackupSwitch(i);
            str2 = (String) this.playlistDownloader.load(this.playlist.getActiveUrl(), null, false);
            if (!(str2 == null || str2.length() == 0)) {
                break;
            }
            i++;
            logRetry(i);
        }
        return str2;
    }

    private void checkBackupSwitch(int i) {
        // A 404 on attempt index 20, halfway through the 40, asks for a switch;
        // requestBackupSwitch ignores it if a switch was accepted within the last 8 seconds.
        if (this.playlistDownloader.getResponseCode() == 404 && i == 20) {
            Logger.logDebug("Android SDK HW - SegmentsDownloaderThread", "Primary/backup switch requested by playlist thread");
            requestBackupSwitch();
        }
        if (this.backupSwitchPending) {
            Logger.logDebug("Android SDK HW - SegmentsDownloaderThread", "Primary/backup switch executed by playlist thread and ordered by segment thread");
            this.playlist.switchPrimaryBackup();
            this.backupSwitchPending = false;
        }
    }

    private void logRetry(int i) {
        Logger.logError("Android SDK HW - SegmentsDownloaderThread", "Failed to load variant playlist: " + this.playlist.getActiveUrl() + ". Number of retries: " + i + ". Last HTTP code: " + this.playlistDownloader.getResponseCode());
        try {
            // The interrupt is swallowed, so interrupting the thread does not end retrying;
            // requestStop does.
            sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private boolean reloadPlaylist() {
        boolean z = false;
        // Headers from the SegmentsDownloader replace the stored cookies before every reload,
        // discarding any kept from an earlier response.
        this.playlistDownloader.setCookies(this.playlist.getHeaders());
        String activeUrl = this.playlist.getActiveUrl();
        String downloadPlaylist = downloadPlaylist(activeUrl);
        if (downloadPlaylist == null) {
            if (!this.stopRequested) {
                reportFailure();
            }
        } else {
            // Adds the character count of the text, which equals the byte count only for
            // single-byte content.
            this.totalBytes += (long) downloadPlaylist.length();
            // On a parse failure no new deadline is set and false is returned, which ends the run
            // loop.
            if (!this.playlist.loadPlaylist(this.playlist.getActiveUrl(), downloadPlaylist)) {
                Logger.logError("Android SDK HW - SegmentsDownloaderThread", "ReloadPlaylist: Failed to parse variant playlist");
            } else {
                scheduleNextReload();
                z = true;
            }
        }
        return z;
    }

    private void reportFailure() {
        // Passes 0 and the last HTTP code to the segment sink.
        this.playlist.getSegmentSink().setBufferLimits(0, this.playlistDownloader.getResponseCode());
    }

    private void scheduleNextReload() {
        // A duration of 0 falls back to 10 seconds.
        this.targetDuration = this.playlist.getLastSegmentDuration();
        if (this.targetDuration == 0) {
            this.targetDuration = 10;
        }
        long nextRetryDelay = nextRetryDelay();
        this.nextFetchTime.setToNow();
        this.nextFetchTime.set(this.nextFetchTime.toMillis(false) + nextRetryDelay);
    }

    /**
     * A changed playlist waits one duration. Otherwise the wait is two thirds of 1, 1.5 and then 3
     * durations, rounded down: with a 10 s duration, unchanged reloads wait 6666 ms, 10000 ms,
     * then 20000 ms for every later one until the playlist changes.
     */
    private long nextRetryDelay() {
        long j;
        if (this.playlist.isNewPlaylist()) {
            this.retryStep = 0;
            j = (long) (this.targetDuration * 1000);
        } else {
            if (this.retryStep == 0) {
                j = (long) (this.targetDuration * 1000);
            } else if (this.retryStep == 1) {
                j = (long) (this.targetDuration * 1500);
            } else {
                j = (long) (this.targetDuration * 3000);
            }
            j = (2 * j) / 3;
            this.retryStep++;
        }
        return j;
    }

    public void requestStop() {
        this.stopRequested = true;
        // Cancelling on a separate thread keeps the caller from waiting on the stream close and
        // disconnect that cancel may perform.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SegmentDownloaderThread.this.playlistDownloader.cancel();
            }
        }).start();
    }

    public void refreshDeadline() {
        // Moving the deadline to now makes the run loop reload on its next check instead of
        // waiting out the scheduled delay.
        if (this.nextFetchTime != null) {
            this.nextFetchTime.setToNow();
        }
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }

    /**
     * Synchronized so concurrent callers see a consistent lastSwitchTime.
     */
    synchronized public void requestBackupSwitch() {
        Time time = new Time();
        time.setToNow();
        if (this.lastSwitchTime == null || time.toMillis(true) - this.lastSwitchTime.toMillis(true) > 8000L) {
            this.backupSwitchPending = true;
            this.lastSwitchTime = time;
        }
    }

    @Override
    public void run() {
        super.run();
        Log.i("Android SDK HW - SegmentsDownloaderThread", "Running Segment Downloader Thread: " + this.stopRequested);
        this.totalBytes = 0L;
        try {
            while (!this.stopRequested) {
                if (this.nextFetchTime != null) {
                    Time time = new Time();
                    time.setToNow();
                    if (Time.compare(time, this.nextFetchTime) < 0) {
                        sleep(200);
                        continue;
                    }
                }
                // At end of stream nothing is reloaded; the thread waits until no next segment
                // remains, then marks itself stopped and exits.
                if (this.playlist.isEndOfStream()) {
                    while (this.playlist.hasNextSegment() && !this.stopRequested) {
                        sleep(200);
                    }
                    if (this.stopRequested) {
                        Logger.logDebug("Android SDK HW - SegmentsDownloaderThread", "Thread 1: returning *");
                        return;
                    }
                    Logger.logDebug("Android SDK HW - SegmentsDownloaderThread", "Playlist is completed");
                    this.stopRequested = true;
                    return;
                } else if (!reloadPlaylist()) {
                    Logger.logError("Android SDK HW - SegmentsDownloaderThread", "Failed to reload a playlist");
                    return;
                }
            }
            Logger.logDebug("Android SDK HW - SegmentsDownloaderThread", "Thread 1: returning");
        } catch (Exception e) {
            Logger.logError("Android SDK HW - SegmentsDownloaderThread", "Error in thread: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
