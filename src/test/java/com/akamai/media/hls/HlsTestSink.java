/*
 * Records what HlsClient hands its PlaybackListener, so tests can take delivered segments in order
 * and inspect the reported codes afterwards. Deliveries go into a blocking queue so they can
 * arrive while a test waits in next. next also moves Robolectric's clock forward during the wait.
 */
package com.akamai.media.hls;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowSystemClock;

/** The host's side of HlsClient in the tests: a PlaybackListener that queues what it is delivered. */
public class HlsTestSink implements PlaybackListener {

    public static class Delivery {
        public final String url;
        public final byte[] data;
        public final boolean last, afterSwitch;

        Delivery(String url, byte[] data, boolean last, boolean afterSwitch) {
            this.url = url;
            this.data = data;
            this.last = last;
            this.afterSwitch = afterSwitch;
        }

        public String text() {
            // ISO-8859-1 maps each byte to one char, so ASCII markers inside binary segment data
            // can be found with contains.
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }

    public final BlockingQueue<Delivery> delivered = new LinkedBlockingQueue<>();
    /**
     * Holds only the code passed to setBufferLimits; the type is dropped.
     */
    public final List<Integer> errors = new ArrayList<>();

    /** Waits for the next delivery, moving Robolectric's clock along (the live reload timer reads it). */
    public Delivery next(int seconds) throws InterruptedException {
        // Polls in 100 ms slices and advances the clock 100 ms after each empty slice, so next(20)
        // tries 200 times before returning null.
        for (int waited = 0; waited < seconds * 1000; waited += 100) {
            Delivery d = delivered.poll(100, TimeUnit.MILLISECONDS);
            if (d != null) return d;
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
        return null;
    }

    public void setBufferLimits(int type, int code) { errors.add(code); }

    public boolean deliverSegment(String url, byte[] data, int bandwidth, boolean last, boolean afterSwitch,
                                  int startTime, int offset, boolean mark) {
        // Bandwidth, start time, offset and mark are not kept, and the call always returns true.
        delivered.add(new Delivery(url, data, last, afterSwitch));
        return true;
    }

    /**
     * Fixed answers: an empty queue, not ready, mode 0 and bandwidth 0.
     */
    public int getBuffersInQueue() { return 0; }
    public boolean isReady() { return false; }
    public int getNetsessionMode() { return 0; }
    public int getBandwidth() { return 0; }
}
