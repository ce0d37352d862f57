/*
 * Keeps the current playlist and a cursor (currentSegment) into its segments, and owns a
 * SegmentDownloaderThread and a SegmentProcessingThread, which start() launches once. The
 * processing thread pulls segments through hasNextSegment and getNextSegment, while loadPlaylist,
 * seekTo2 and most getters read or move the same cursor under one ReentrantLock. loadPlaylist
 * repositions the cursor on each new playlist: after the last segment handed out on refreshes, or
 * by a switch sequence or offset on the first load, with live streams starting three segments from
 * the end. seekTo2 maps a time to a segment index and offset, cancels the processing thread's
 * current download, and stages a pending seek that getNextSegment applies. switchPrimaryBackup
 * flips the active URL and marks the next segment handed out as a discontinuity.
 */
package com.akamai.media.hls;

import android.util.Log;

import com.akamai.util.Logger;

import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is responsible for segment download and segment delivery.
 */
public class SegmentsDownloader {
    private PlaybackListener segmentSink;
    private SegmentDownloaderThread downloadThread;
    private SegmentProcessingThread processingThread;
    /**
     * backupUrl being null means no backup: hasBackup returns false and switchPrimaryBackup forces
     * primary.
     */
    private String primaryUrl, backupUrl;
    private Hashtable<String, String> headers;
    /**
     * newPlaylist is false only after loadPlaylist saw the same text again; initialLoad stays true
     * until the first valid load that has segments.
     */
    private boolean primaryActive = true, newPlaylist, initialLoad;
    /**
     * Set by switchPrimaryBackup and consumed by the next getNextSegment.
     */
    private boolean pendingDiscontinuity;
    /**
     * -1 means unset; both are used only by the first successful loadPlaylist, and switchOffset is
     * cleared there.
     */
    private int switchSequence, switchOffset;
    /**
     * The name and sequence of the last segment handed out, which a reload uses to resume after
     * it.
     */
    private String lastSegmentName;
    private long lastSegmentSequence;
    /**
     * currentSegment is the index of the next segment or -1 for none, and pendingSeekSegment is -1
     * when no seek is staged; offsetInSegment is a side result of findSegmentIndex, and anchorTime
     * is -1 until set.
     */
    private int currentSegment, pendingSeekSegment, startOffset, offsetInSegment, anchorTime, initialBandwidth;
    private boolean started;
    /**
     * Reentrant because seekTo2 and loadPlaylist hold it while calling findSegmentIndex, which
     * locks again.
     */
    private final Lock lock = new ReentrantLock();
    private PlaylistParser playlist;

    /**
     * Instantiates a SegmentsDownloader object
     *
     * @param sink          The stream object
     * @param url           The primary URL of the stream
     * @param backup        The backup URL for the stream
     * @param headers       The extra HTTP headers for segment downloads
     * @param playlist      The initial playlist
     * @param startPosition The initial position in the stream
     * @param bandwidth     The available bandwidth
     * @param segments      The index of a pending seek segment, or -1 if there is none
     */
    public SegmentsDownloader(PlaybackListener sink,
                              String url,
                              String backup,
                              Hashtable<String, String> headers,
                              PlaylistParser playlist,
                              int startPosition,
                              int bandwidth,
                              int segments) {
        switchOffset = -1;
        switchSequence = -1;
        lastSegmentSequence = 0;
        currentSegment = -1;
        pendingSeekSegment = -1;
        pendingDiscontinuity = false;
        started = false;
        initialLoad = true;
        newPlaylist = true;
        initialBandwidth = 0;
        startOffset = 0;
        anchorTime = -1;
        lastSegmentName = null;


        if(playlist != null) {
            // Either branch leaves playlist non-null, which isLive, getDuration and isEndOfStream
            // rely on without checks.
            this.playlist = new PlaylistParser(playlist);
        } else {
            this.playlist = new PlaylistParser();
        }

        this.primaryUrl = url;
        this.backupUrl = backup;
        this.headers = headers;
        segmentSink = sink;
        startOffset = startPosition;
        initialBandwidth = bandwidth;
        // A staged seek index from the caller; the first getNextSegment jumps to it.
        pendingSeekSegment = segments;

        Logger.logDebug("Android SDK HW - SegmentsDownloader",
                "Segments Downloader started. Primary: " + primaryUrl +
                        ", Backup: " + backupUrl);

        // Both threads are created here but started only by start().
        downloadThread = new SegmentDownloaderThread(this);
        processingThread = new SegmentProcessingThread(this);
    }


    /**
     * Calculates the segment number and in segment offset for a time position.
     *
     * @param position The time position
     * @return The segment index
     */
    private int findSegmentIndex(int position) {
        // Returns -1 when the playlist is empty or the position is past the total. It also writes
        // offsetInSegment and accumulatedDuration, which callers read right after the call while
        // still holding the lock. Each segment duration is rounded before summing.
        int segment = -1;
        try {
            lock.lock();
            if (playlist != null && playlist.getSegments() != null &&
                    playlist.getSegments().size() != 0) {
                accumulatedDuration = 0;
                int segDuration;
                int segCount = playlist.getSegments().size();
                //special case if end of stream or event list
                if (position == getDuration()) {
                    //end of the segments
                    if (isLive()) {
                        // At exactly the total duration, VOD lands on the last segment with the
                        // remaining offset, and live lands three segments from the end with offset
                        // 0; for example, VOD durations 10, 10, 10 at position 30 give segment 2,
                        // accumulated 20, offset 10.
                        segment = segCount - 3;
                    } else {
                        segment = segCount - 1;
                    }
                    offsetInSegment = 0;
                    for (int index = 0; index < segment; index++) {
                        accumulatedDuration += Math.round(((SegmentInfo) playlist.getSegments().get(index)).getDuration());
                    }
                    if (!isLive()) {
                        offsetInSegment = position - accumulatedDuration;
                    }
                } else {
                    for (int index = 0; index < segCount; index++) {
                        //if the accumulated duration surpasses the desired
                        //position then we found the appropriate segment
                        segDuration = Math.round(((SegmentInfo) playlist.getSegments().get(index)).getDuration());
                        // The first segment whose end passes the position wins; for example,
                        // durations 10, 10, 10 at position 15 fail at index 0 (10 > 15), then
                        // match index 1 (20 > 15), giving offset 5.
                        if (accumulatedDuration + segDuration > position) {
                            segment = index;
                            offsetInSegment = 0;
                            //for live streams change the
                            //position to -3 segments from end
                            if (isLive() && segment > (segCount - 3)) {
                                // Live seeks past the third-from-last segment are clamped there
                                // with offset 0; for example, 6 segments with a match at 5 become
                                // 3.
                                segment = segCount - 3;
                            } else {
                                offsetInSegment = position - accumulatedDuration;
                            }
                            Log.d("Android SDK HW - SegmentsDownloader", "seekTo segment: "
                                    + segment + ", offset(s): " + offsetInSegment);
                            break;
                        }
                        accumulatedDuration += segDuration;
                    }
                }
            }
        } finally {
            lock.unlock();
        }

        return segment;
    }

    /**
     * Gets the stream duration
     *
     * @return The stream duration
     */
    public int getDuration() {
        return playlist.getDuration();
    }


    /**
     * Gets the sequence of a segment by its URL
     *
     * @param segmentUrl The segment URL
     * @return The segment sequence number
     */
    public int getSegmentSequence(String segmentUrl) {
        try {
            lock.lock();
            // Searches only the current playlist, not its parents; -1 means not found.
            SegmentInfo segment = playlist.getSegmentByUrl(segmentUrl);

            if (segment == null) {
                return -1;
            } else {
                return segment.getSequence();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Looks the URL up in the playlist, then in up to two parent parsers. A match replaces
     * defaultValue with the segment's start time. Otherwise the caller's defaultValue is reported
     * unchanged.
     */
    public SegmentTimestamp getSegmentTimestamp(String url, int defaultValue) {
        SegmentInfo current = null;
        SegmentTimestamp state = new SegmentTimestamp();
        int segDuration = 0;
        boolean hasDuration = false;
        int diff;

        try {
            lock.lock();
            PlaylistParser parser = playlist;
            current = parser.getSegmentByUrl(url);
            if (current == null) {
                parser = parser.getParent();
                if (parser != null) {
                    current = parser.getSegmentByUrl(url);
                }
            }

            if (parser != null && current == null) {
                parser = parser.getParent();
                if (parser != null) {
                    current = parser.getSegmentByUrl(url);
                }
            }

            if (current != null) {
                segDuration = Math.round(current.getDuration());
                defaultValue = current.getStartTime();

                hasDuration = true;
            }

            Date d = new Date();
            if (hasDuration) {
                if (anchorTime == -1) {
                    anchorTime = defaultValue;
                }
                // The anchor holds while start times stay within one segment duration of it, so
                // small jumps report the same timestamp; for example, anchor 100 with duration 6
                // reports 100 for a start of 104, but a start of 110 becomes the new anchor.
                if (Math.abs(anchorTime - defaultValue) > segDuration) {
                    anchorTime = defaultValue;
                } else {
                    defaultValue = anchorTime;
                }

                state.setTimestamp(defaultValue);

                if (isLive()) {
                    // Back-dates lastLoaded by the distance from the timestamp to the live
                    // duration, scaled by 1000 to milliseconds for Date; for example, live
                    // duration 41 and timestamp 30 give 11000 ms earlier, and a negative distance
                    // gives no shift.
                    diff = getLiveDuration() - defaultValue;
                    if (diff >= 0) {
                        diff *= 1000;
                    } else {
                        diff = 0;
                    }
                    state.setLastLoaded(new Date(d.getTime() - diff));
                } else {
                    state.setLastLoaded(d);
                }
            } else {
                state.setTimestamp(defaultValue);
                if (isLive()) {
                    // With no matching segment, a live stream is back-dated by the whole live
                    // duration.
                    diff = getLiveDuration() * 1000;
                    state.setLastLoaded(new Date(d.getTime() - diff));
                } else {
                    state.setLastLoaded(d);
                }
            }
        } finally {
            lock.unlock();
        }
        return state;
    }

    public Attribute seekTo2(int msec) {
        Attribute result = null;
        SegmentInfo segment;
        int duration;
        // The bound check is inclusive on both ends; an out-of-range position returns null without
        // touching any state.
        if (!isLive()) {
            duration = getDuration();
            if (msec < 0 || msec > duration) {
                Log.e("Android SDK HW - SegmentsDownloader", "Invalid position: "
                        + msec + ". Stream Duration: " + duration);

                return result;
            }
        } else {
            duration = getLiveDuration();
            if (msec < 0 || msec > duration) {
                Log.e("Android SDK HW - SegmentsDownloader", "Invalid position: "
                        + msec + ". Segments before live duration: "
                        + duration);

                return result;
            }
        }

        try {
            lock.lock();

            // Staging the seek and then cancelling the in-flight fetch makes the processing thread
            // drop its segment; the next getNextSegment applies the seek and clears the cancel.
            pendingSeekSegment = findSegmentIndex(msec);
            processingThread.pauseDownload();
            currentSegment = pendingSeekSegment;

            Log.d("Android SDK HW - SegmentsDownloader", "Seeking - CurrentSegment: " + currentSegment);

            // The seek segment carries offsetInSegment as its load count and ended = true to
            // deliverSegment. The result weight is the start time of that segment, and the anchor
            // is reset so the next timestamp re-anchors.
            if (currentSegment >= 0) {
                result = new Attribute();
                segment = playlist.getSegments().get(currentSegment);
                segment.setLoadCount(offsetInSegment);
                segment.setEnded(true);
                result.name = playlist.getSegments().get(currentSegment).getRangeUrl();
                result.weight = accumulatedDuration;
                anchorTime = -1;
                startOffset = 0;
                Logger.logDebug("Android SDK HW - SegmentsDownloader",
                        "Seeking position: " + msec + " mCurrentSegmentIndex: " +
                                currentSegment + " " + result.name);
            } else {
                Log.e("Android SDK HW - SegmentsDownloader", "seekTo() failed " + msec);
                // A failed lookup clears the staged seek, so getNextSegment keeps its old cursor.
                pendingSeekSegment = -1;
            }
        } finally {
            lock.unlock();
        }

        return result;
    }


    /**
     * Starts the segment downloader and provider
     *
     * @param sequence  The sequence number of the last segment delivered before a switch, or -1
     * @param anchor    The anchor time for segment timestamps
     * @param offset    The position to start from, ignored when negative
     * @param isPrimary Whether the primary URL is used
     */
    public void start(int sequence, int anchor, int offset, boolean isPrimary) {
        // A negative offset keeps any earlier staged offset; sequence and anchor are always
        // overwritten. Only the first successful loadPlaylist reads these staged values.
        if (offset >= 0) {
            switchOffset = offset;
        }

        primaryActive = isPrimary;
        switchSequence = sequence;
        anchorTime = anchor;

        // The threads are started only on the first call; later calls just update the staged
        // values.
        if (!started) {
            started = true;
            downloadThread.start();
            processingThread.start();
        }
    }

    /**
     * Loads a new playlist from a URL
     *
     * @param filename The playlist URL
     * @param content  The playlist content if previously downloaded
     * @return True if a valid playlist to download is available
     */
    public boolean loadPlaylist(String filename, String content) {
        boolean ret = false;

        // If the resource hasn't changed just return the current playlist
        if (playlist != null && playlist.getText() != null && playlist.getText().equalsIgnoreCase(content)) {
            newPlaylist = false;
            return true;
        }

        lock.lock();
        try {
            newPlaylist = true;
            // The cursor is reset before parsing and stays -1, so the method returns false, if the
            // playlist is invalid or empty.
            currentSegment = -1;
            playlist.load(filename, content, headers);

            if (playlist.isValid() && playlist.getSegments().size() != 0) {
                int segmentCount = playlist.getSegments().size();
                if (!initialLoad) {
                    for (int index = 0; index < segmentCount; index++) {
                        SegmentInfo segment = playlist.getSegments().get(index);
                        // On refreshes with a nonzero media sequence, the cursor goes to the first
                        // segment whose sequence is greater than the last one handed out; for
                        // example, last 105 in a playlist 103 to 108 gives index 3 (sequence 106).
                        // Otherwise it matches by name and takes the next index.
                        if (playlist.getMediaSequence() != 0) {
                            if (segment.getSequence() > lastSegmentSequence) {
                                currentSegment = index;
                                break;
                            }
                        } else {
                            if (segment.getRangeUrl().equalsIgnoreCase(lastSegmentName)) {
                                currentSegment = index + 1;
                                break;
                            }
                        }
                    }

                    // With no match, a live stream restarts three from the end (or at 0 with three
                    // or fewer segments), and VOD restarts at 0.
                    if (currentSegment == -1) {
                        if (isLive()) {
                            if (segmentCount > 3) {
                                currentSegment = segmentCount - 3;
                            } else {
                                currentSegment = 0;
                            }
                        } else {
                            currentSegment = 0;
                        }
                    }
                } else {
                    boolean switchToBeginning = true;
                    if (switchSequence != -1) {
                        // On the first load, the cursor goes right after the segment with
                        // switchSequence; for the last segment this holds only for VOD, where the
                        // cursor lands at segmentCount and hasNextSegment becomes false.
                        for (int segIndex = 0; segIndex < segmentCount; segIndex++) {
                            if (playlist.getSegments().get(segIndex).getSequence() == switchSequence) {
                                if (segIndex < segmentCount - 1) {
                                    currentSegment = segIndex + 1;
                                    switchToBeginning = false;
                                } else if (!isLive()) {
                                    // At end of list
                                    currentSegment = segIndex + 1;
                                    switchToBeginning = false;
                                }
                            }
                        }
                    }

                    if (switchOffset != -1) {
                        // A staged offset inside the duration overrides the sequence match, sets
                        // startOffset to the found segment's start time and its load count to the
                        // in-segment offset; it is cleared even when out of range.
                        if (switchOffset < playlist.getDuration()) {
                            currentSegment = findSegmentIndex(switchOffset);
                            startOffset = playlist.getSegments().get(currentSegment).getStartTime();
                            playlist.getSegments()
                                    .get(currentSegment)
                                    .setLoadCount(offsetInSegment);
                            switchToBeginning = false;
                        }

                        switchOffset = -1;
                    }

                    Logger.logDebug("Android SDK HW - SegmentsDownloader", "Switch to begin...");
                    if (switchToBeginning) {
                        if (isLive()) {
                            //try to start +2 segments from end
                            if (segmentCount > 3) {
                                currentSegment = segmentCount - 3;
                            } else {
                                currentSegment = 0;
                            }
                        } else {
                            currentSegment = 0;
                        }

                        // The chosen starting segment is marked ended, which the processing thread
                        // passes to deliverSegment once.
                        playlist.getSegments()
                                .get(currentSegment)
                                .setEnded(true);
                    }
                    initialLoad = false;
                }

                // True whenever a cursor was set, even a cursor past the end.
                ret = (currentSegment != -1);
                if (!ret) {
                    Logger.logDebug("Android SDK HW - SegmentsDownloader", "Invalid playback");
                }
            }

        } finally {
            lock.unlock();
        }

        return ret;
    }


    /**
     * Gets the current downloaded segment count
     *
     * @return The downloaded segment count
     */
    public int getDownloadedSegments() {
        // Passes on the processing thread client's getBandwidth value.
        return processingThread.getDownloadCount();
    }


    public long getTotalBytes() {
        // Bytes from segment fetches plus whatever the downloader thread reports.
        return processingThread.getBytesProcessed() + downloadThread.getTotalBytes();
    }


    /**
     * Determines whether the stream is playing from the primary URL or the backup URL
     *
     * @return Whether the stream is playing from the primary URL or the backup URL
     */
    public boolean isPrimary() {
        return primaryActive;
    }


    public boolean hasBackup() {
        return backupUrl != null;
    }

    public int getPendingSeek() {
        return pendingSeekSegment;
    }


    void stopDownloader() {
        try {
            // If the segment downloader is still running
            if (downloadThread != null) {
                Logger.logDebug("Android SDK HW - SegmentsDownloader", "Stopping mSegmentsDownloaderThread");
                // Each thread is asked to stop and then joined for at most 250 ms, so this can
                // return while a thread is still running; an interrupt skips the remaining steps.
                downloadThread.requestStop();
                downloadThread.join(250);
                Logger.logDebug("Android SDK HW - SegmentsDownloader", "The mSegmentsDownloaderThread is stopped");
            }

            // If the segment provider still running
            if (processingThread != null) {
                Logger.logDebug("Android SDK HW - SegmentsDownloader", "Stopping mSegmentProcessingThread");
                processingThread.stopProcessing();
                processingThread.join(250);
                Logger.logDebug("Android SDK HW - SegmentsDownloader", "The mSegmentProcessingThread is stopped");
            }
        } catch (InterruptedException e) {
            Log.e("Android SDK HW - SegmentsDownloader", "stopDownloader: " + e.getMessage());
        }
    }


    /**
     * Gets the number of segments remaining to be downloaded
     *
     * @return The number of segments remaining
     */
    public int getRemainingSegments() {
        int remaining = 0;

        // Read without the lock; -1 means no cursor and yields 0.
        if (currentSegment != -1) {
            remaining = playlist.getSegments().size() - currentSegment;
        }

        return remaining;
    }


    public boolean isLive() {
        // Live means neither an end-list nor an event playlist.
        return !playlist.isEndList() && !playlist.isEvent();
    }


    /**
     * Start time of the segment found by findSegmentIndex; seekTo2 returns it as the result
     * weight.
     */
    private int accumulatedDuration;


    /**
     * Fetches the next segment to download
     *
     * @return The next segment to download
     */
    public SegmentInfo getNextSegment() {
        SegmentInfo segment = null;

        // hasNextSegment takes the lock itself, so it is checked before this method locks; a seek
        // staged in between is still applied below.
        if (hasNextSegment()) {
            try {
                lock.lock();

                // A staged seek overrides the cursor before the read.
                if (pendingSeekSegment != -1) {
                    if (currentSegment != pendingSeekSegment) {
                        currentSegment = pendingSeekSegment;
                    }

                    // Clear the cancel state left by the seek
                    processingThread.cancelDownload();
                    pendingSeekSegment = -1;
                }

                segment = playlist.getSegments().get(currentSegment);
                // The cursor advances and the handed-out segment's sequence and name are recorded,
                // so a playlist reload resumes after it.
                currentSegment++;
                lastSegmentSequence = segment.getSequence();
                lastSegmentName = segment.getRangeUrl();

                // After a switch, only the first segment handed out is flagged loaded, which
                // reaches deliverSegment.
                if (pendingDiscontinuity) {
                    Logger.logDebug("Android SDK HW - SegmentsDownloader", "Next segment is from switch: forcing discontinuity");
                    segment.setLoaded(true);
                    pendingDiscontinuity = false;
                }

            } finally {
                lock.unlock();
            }
        }

        return segment;
    }


    /**
     * Synchronizes on this object, not on lock. Flips the active URL only when a backup exists and
     * marks the next segment as a discontinuity; otherwise it forces primary.
     */
    public synchronized void switchPrimaryBackup() {
        if (backupUrl != null) {
            primaryActive = !primaryActive;

            if (downloadThread != null) {
                downloadThread.refreshDeadline();
            }

            pendingDiscontinuity = true;

            Logger.logDebug("Android SDK HW - SegmentsDownloader",
                    "switchPrimaryBackup. Working with primary: " + primaryActive);
        } else {
            primaryActive = true;
        }
    }


    public void resetDownloads() {
        // Called by the processing thread when retries hit the switch point; the downloader thread
        // does the actual switch.
        if (downloadThread != null) {
            downloadThread.requestBackupSwitch();
            downloadThread.refreshDeadline();
        }
    }


    /**
     * Determines whether there are available buffers for segment download
     *
     * @return True if there are available buffers
     */
    public boolean hasNextSegment() {
        boolean hasSegments = false;

        try {
            lock.lock();

            // There is a valid playlist and it contains segments
            if (playlist != null && playlist.getSegments() != null &&
                    playlist.getSegments().size() != 0) {
                // There is a next segment
                if (currentSegment != -1 && (currentSegment < playlist.getSegments().size())) {
                    // The next segment is available
                    hasSegments = true;
                }
            }
        } finally {
            lock.unlock();
        }

        return hasSegments;
    }


    public boolean isEndOfStream() {
        // End of stream means a valid playlist with its end tag, whether or not segments remain.
        return (playlist != null && playlist.isValid() &&
                playlist.isEndList());
    }

    public boolean isNewPlaylist() {
        return newPlaylist;
    }


    public Hashtable<String, String> getHeaders() {
        return headers;
    }


    public String getActiveUrl() {
        // Returns null while on backup if no backup URL was given.
        return primaryActive ? primaryUrl : backupUrl;
    }


    public int getLastSegmentDuration() {
        // Rounded duration of the final segment in the current playlist.
        int segmentDuration = Math.round(playlist.getSegments()
                .get(playlist.getSegments().size() - 1)
                .getDuration());

        return segmentDuration;
    }


    public PlaybackListener getSegmentSink() {
        return segmentSink;
    }


    public int getLiveDuration() {
        int sum = 0;
        float duration = 0;
        int index;
        PlaylistParser parser;
        try {
            lock.lock();
            PlaylistParser tempParser = playlist;
            // Falls back through up to two parent parsers when a playlist has no segments; returns
            // 0 if none is found.
            if (tempParser.getSegments() == null) {
                tempParser = tempParser.getParent();
                if (tempParser == null)
                    return 0;
                if (tempParser.getSegments() == null) {
                    tempParser = tempParser.getParent();
                    if (tempParser == null || tempParser.getSegments() == null)
                        return 0;
                }
            }

            parser = tempParser;
            int segmentCount = parser.getSegments().size();

            // Sums the last three segment durations (all of them when there are two or fewer) and
            // subtracts the sum from the total, leaving the point three segments before the live
            // edge.
            if (segmentCount > 2) {
                index = segmentCount - 3;
            } else {
                index = 0;
            }

            for (int i = index; i < segmentCount; i++) {
                duration += parser.getSegments().get(i).getDuration();
            }

            // A total of 60 with a 19.5 s tail gives 41 (rounded).
            sum = Math.round(parser.getDuration() - duration);

        } finally {
            lock.unlock();
        }

        return sum;
    }


    public int getInitialBandwidth() {
        return initialBandwidth;
    }

    public int getCurrentOffset() {
        // Set by the constructor, by a staged switch offset on first load, and cleared to 0 by a
        // successful seek.
        return startOffset;
    }

    public PlaylistParser getPlaylist() {
        return playlist;
    }
}
