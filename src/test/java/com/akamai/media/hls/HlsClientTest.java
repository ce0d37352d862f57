/*
 * Exercises HlsClient against the local origin that serves stubs/hls. The tests load a master
 * playlist, start one variant and check each segment that reaches HlsTestSink, including order,
 * content and flags. The origin starts on a fresh port before each test. After each test the
 * client is stopped first, then the server.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class HlsClientTest {

    private HttpServer server;
    private String base;
    private final HlsTestSink sink = new HlsTestSink();
    private final HlsClient client = new HlsClient(sink);

    @Before
    public void startOrigin() throws Exception {
        server = HlsOrigin.start(new File("stubs/hls"), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/";
    }

    @After
    public void stop() {
        client.stop(true);
        server.stop(0);
    }

    /**
     * Each stub segment is three 188-byte transport stream packets, so a whole one is 564 bytes
     * with the 0x47 sync byte at offsets 0, 188 and 376.
     */
    private static void assertWholeTsSegment(byte[] data) {
        assertEquals(3 * 188, data.length);
        for (int i = 0; i < data.length; i += 188) assertEquals(0x47, data[i]);
    }

    @Test
    public void loadsTheMainPlaylistThroughARedirectAndDeliversAVodVariantInOrder() throws Exception {
        VariantItem[] variants = client.loadMainPlaylist(base + "r/vod/master.m3u8");

        assertNotNull(variants);
        assertEquals(3, variants.length);
        assertEquals(800000, variants[0].getBitrate());
        assertEquals("640x360", variants[0].getResolution());
        assertEquals(400000, variants[1].getBandwidth());
        assertEquals("Main", variants[2].getProfile());

        // the 1.2 Mbit/s variant: byte ranges into one file that starts with a null packet
        assertTrue(client.start(1200000, -1, -1, -1, true));
        // Segment i is the 564-byte range at offset 188 + 564·i, written as length-offset in the
        // akSDKRange query: i = 0 gives 564-188 and i = 3 gives 564-1880.
        for (int i = 0; i < 4; i++) {
            HlsTestSink.Delivery d = sink.next(10);
            assertNotNull("segment " + i, d);
            // relative URIs resolve against the redirected playlist URL
            assertTrue(d.url, d.url.startsWith(base + "vod/high/all.ts?akSDKRange=564-" + (188 + 564 * i)));
            assertWholeTsSegment(d.data);
            assertTrue(d.text().contains("vod high s" + i));
            // Only the fourth segment, the final one, carries the last flag.
            assertEquals(i == 3, d.last);
        }
        // An empty errors list means setBufferLimits was never called during the load or the four
        // deliveries.
        assertTrue(sink.errors.isEmpty());
    }

    @Test
    public void downloadsALiveStreamDecryptedAndSwitchesToTheBackupOnA404() throws Exception {
        VariantItem[] variants = client.loadMainPlaylist(base + "live/master.m3u8");
        assertEquals(3, variants.length);

        // 800 kbit/s is listed twice: "main" is the primary, "backup" the backup; main has no s3.ts (every 6th segment)
        assertTrue(client.start(800000, -1, -1, -1, true));
        // Group 1 tells which rendition served the segment, and group 2 gives its sequence number,
        // used both for ordering and to find the text marker.
        Pattern name = Pattern.compile(".*/live/(main|backup)/live-(\\d+)\\.ts");
        List<HlsTestSink.Delivery> got = new ArrayList<>();
        long previous = -1;
        int afterSwitch = -1;
        // Keeps reading until the first delivery flagged afterSwitch has arrived, plus one more
        // after it; afterSwitch holds that delivery's index and is -1 until then.
        while (afterSwitch < 0 || got.size() < afterSwitch + 2) {
            HlsTestSink.Delivery d = sink.next(20);
            assertNotNull("delivered so far: " + got.size(), d);
            Matcher m = name.matcher(d.url);
            assertTrue(d.url, m.matches());
            long sequence = Long.parseLong(m.group(2));
            // Strictly rising sequence numbers mean the switch neither repeats nor reorders
            // segments.
            assertTrue("in order: " + previous + " then " + sequence, sequence > previous);
            previous = sequence;
            // decrypted (AES-128-CBC, the playlist's IV) back to the plain 3-packet segment
            assertWholeTsSegment(d.data);
            // The marker repeats every six segments, so a sequence with remainder 3, such as 9, is
            // one that main lacks; that is where the 404 and the switch should come.
            assertTrue(d.text().contains("live " + m.group(1) + " s" + sequence % 6));
            assertFalse(d.last);
            if (d.afterSwitch) afterSwitch = got.size();
            // Every delivery before the flagged one must come from main, and every one from it
            // onwards from backup.
            assertEquals(afterSwitch >= 0 ? "backup" : "main", m.group(1));
            got.add(d);
        }
        // A positive index means at least one main segment was delivered before the switch.
        assertTrue(afterSwitch > 0);
        // The 404 is handled by the switch alone and is never passed to setBufferLimits.
        assertArrayEquals(new Object[0], sink.errors.toArray());
    }
}
