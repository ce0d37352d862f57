/*
 * Plays one HLS stream through HlsClient and prints what it reports: the master playlist's
 * variants, then each delivered segment's URL, size and flags. System properties choose the
 * stream, the bandwidth and the segment count. The finally block always stops the client, and also
 * the local origin when this test started one.
 */
package com.akamai.media.hls;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

/**
 * The library's example (not part of the test run): the host's part of HlsClient. It loads a stream, prints its
 * variants, starts one and prints the segments delivered. Run (Robolectric gives android.util.Log and the clock):
 *   mvn -B -o -q test -Dtest=HlsClientExample -Dsurefire.failIfNoSpecifiedTests=false [-Dhls.url=URL] [-Dhls.segments=N]
 * Without hls.url it serves stubs/hls itself and plays /hls/live/master.m3u8.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsClientExample {

    @Test
    public void play() throws Exception {
        String url = System.getProperty("hls.url");
        HttpServer server = null;
        if (url == null) {
            // Port 0 lets the system pick a free port, and the URL is then built from the port
            // actually bound.
            server = HlsOrigin.start(new File("stubs/hls"), 0);
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/live/master.m3u8";
        }
        HlsTestSink sink = new HlsTestSink();
        HlsClient client = new HlsClient(sink);
        try {
            System.out.println("Loading " + url);
            VariantItem[] variants = client.loadMainPlaylist(url);
            // Null means the master playlist could not be loaded or parsed; any codes passed to
            // setBufferLimits are in sink.errors.
            if (variants == null) {
                System.out.println("Failed, HTTP or parse error " + sink.errors);
                return;
            }
            for (VariantItem variant : variants) System.out.println("  variant " + variant);

            // hls.bandwidth overrides the default, which is the bandwidth of the last listed
            // variant.
            int bandwidth = Integer.getInteger("hls.bandwidth", variants[variants.length - 1].getBandwidth());
            System.out.println("Starting " + bandwidth + " bps");
            client.start(bandwidth, -1, -1, -1, true);
            for (int i = 0; i < Integer.getInteger("hls.segments", 8); i++) {
                // Each wait lasts up to 20 seconds. A null result ends the loop early, as does a
                // segment flagged last.
                HlsTestSink.Delivery d = sink.next(20);
                if (d == null) break;
                System.out.println("  segment " + d.url + "  " + d.data.length + " bytes"
                        + (d.afterSwitch ? "  (first after a primary/backup switch)" : "") + (d.last ? "  (last)" : ""));
                if (d.last) break;
            }
            if (!sink.errors.isEmpty()) System.out.println("Errors (HTTP codes): " + sink.errors);
        } finally {
            client.stop(true);
            if (server != null) server.stop(0);
        }
    }
}
