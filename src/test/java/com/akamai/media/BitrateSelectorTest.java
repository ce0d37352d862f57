/*
 * Drives a BitrateSelector over an HlsClient fed by a local HTTP server that serves the stubs/hls
 * files. The HlsTestSink records the segment URLs the client delivers, which shows which variant
 * it is fetching. The single test walks through a manual switch, an automatic switch up and an
 * automatic switch down, in that order, because each step starts from the variant the one before
 * left.
 */
package com.akamai.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.akamai.media.hls.HlsClient;
import com.akamai.media.hls.HlsTestSink;
import com.akamai.media.hls.SampleWindow;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class BitrateSelectorTest {
    private final HlsTestSink sink = new HlsTestSink();
    private final HlsClient client = new HlsClient(sink);
    private HttpServer server;

    @After
    public void stop() {
        client.stop(true);
        server.stop(0);
    }

    /** The first segment delivered from the variant directory, skipping what the previous variant still delivers. */
    private String nextFrom(String variant) throws InterruptedException {
        // Polls until the sink returns null, dropping deliveries from other variant directories;
        // null means the wanted variant never arrived.
        for (HlsTestSink.Delivery d = sink.next(10); d != null; d = sink.next(10)) {
            if (d.url.contains("/vod/" + variant + "/")) return d.url;
        }
        return null;
    }

    @Test
    public void switchesByHandAndFromTheMeasuredBandwidth() throws Exception {
        server = HlsOrigin.start(new File("stubs/hls"), 0);
        BitrateSelector selector = new BitrateSelector(client,
                client.loadMainPlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/hls/vod/master.m3u8"),
                8000000, 0, 1000000);
        // method 0: the highest variant below the default 1 Mbit/s, as index 1 of 400k, 800k, 1.2M
        assertEquals(800000, selector.getCurrentBitrate());
        assertEquals(1, selector.getCurrentIndex());
        assertTrue(client.start(selector.getCurrentBitrate(), -1, -1, -1, true));
        String playing = nextFrom("mid");
        assertNotNull(playing);

        // by hand: the measurement is ignored, the requested index (here the lowest) is taken at the next check
        selector.setManualSwitching(true);
        // With manual switching on and nothing requested, even a measurement of 10 Mbit/s gives no
        // switch.
        assertFalse(selector.isBitrateSwitchNeeded(playing, 10000000));
        selector.requestBitrateSwitch(0);
        assertTrue(selector.isBitrateSwitchNeeded(playing, 10000000));
        // The client is restarted on the selected variant, from the segment now playing.
        selector.applyPendingSwitch(playing, -1);
        assertEquals(0, selector.getCurrentIndex());
        // the restart carries on after the playing segment, on the new variant
        playing = nextFrom("low");
        // The check expects s1 on the low variant, one past the mid segment that was playing.
        assertTrue(playing, playing.endsWith("/vod/low/s1.ts"));

        // automatic: the average of the last four samples allows 1.2M (plus 10 %), so it moves up
        selector.setManualSwitching(false);
        SampleWindow window = new SampleWindow();
        // Five samples go in, and the average covers the last four: (1400 + 1500 + 1600 + 1700)
        // kbps / 4 = 1550 kbps, which is above 1.2M plus 10 % = 1.32M.
        for (int kbps : new int[] {100, 1400, 1500, 1600, 1700}) window.add(kbps * 1000);
        assertEquals(1550000, window.average());
        assertTrue(selector.isBitrateSwitchNeeded(playing, window.average()));
        selector.applyPendingSwitch(playing, -1);
        assertEquals(2, selector.getCurrentIndex());
        // The high variant is fetched as a byte range of all.ts, given in the akSDKRange query;
        // the expected range end is 188 + 1128 = 1316.
        assertTrue(nextFrom("high").endsWith("all.ts?akSDKRange=564-" + (188 + 564 * 2)));

        // and one step down when the measurement falls under the current bitrate plus 10 %
        assertTrue(selector.isBitrateSwitchNeeded(playing, 1300000));
        selector.applyPendingSwitch(playing, -1);
        assertEquals(1, selector.getCurrentIndex());
        // No step may have reported an error to the sink.
        assertTrue(sink.errors.isEmpty());
    }
}
