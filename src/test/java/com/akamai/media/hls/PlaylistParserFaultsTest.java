/*
 * Feeds PlaylistParser media playlists given as text and checks corner cases. These are each
 * segment's own IV, no key after METHOD=NONE, URI resolution with root paths, pipes and a base
 * ending in a slash, and titles that contain commas. The first test needs the local origin because
 * the parser fetches the key URI itself.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserFaultsTest {

    @Test
    public void keepsEachSegmentsIvDropsTheKeyAfterMethodNoneAndResolvesRootPathsAndPipesUnderABaseEndingInASlash() throws Exception {
        // Serves /hls/key.bin, the key both AES-128 tags point to.
        HttpServer server = HlsOrigin.start(new File("stubs/hls"), 0);
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            PlaylistParser parser = new PlaylistParser();
            // The base ends in "/", so "low/s1.ts" resolves under /hls/vod/. The root path
            // /hls/vod/low/s0.ts takes only the scheme, host and port, and its "?a=1|b=2" is kept
            // as written.
            parser.load(host + "/hls/vod/", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\",IV=0x000000000000000000000000000000a1\n"
                    + "#EXTINF:2.0,\n/hls/vod/low/s0.ts?a=1|b=2\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\",IV=0x000000000000000000000000000000a2\n"
                    + "#EXTINF:2.0,\nlow/s1.ts\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:2.0,\nlow/s2.ts\n#EXT-X-ENDLIST\n", null);

            assertTrue(parser.isValid());
            List<SegmentInfo> segments = parser.getSegments();
            assertEquals(host + "/hls/vod/low/s0.ts?a=1|b=2", segments.get(0).getUrl());
            assertEquals(host + "/hls/vod/low/s1.ts", segments.get(1).getUrl());
            // the key is fetched once (same URI) and each segment keeps the IV of its own tag
            assertSame(segments.get(0).getKey().getKey(), segments.get(1).getKey().getKey());
            assertEquals(16, segments.get(0).getKey().getKey().length);
            // The IVs differ only in the last byte, 0xa1 for the first tag and 0xa2 for the
            // second, so a segment that took the other tag's IV would fail here.
            assertEquals((byte) 0xa1, segments.get(0).getKey().getIv()[15]);
            assertEquals((byte) 0xa2, segments.get(1).getKey().getIv()[15]);
            // The third segment follows METHOD=NONE, so it has no key at all.
            assertNull(segments.get(2).getKey());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readsTheDurationUpToTheFirstCommaSoATitleMayHoldCommas() {
        PlaylistParser parser = new PlaylistParser();
        // The duration is read from "6.0" only; "Intro, part 1" after the first comma is the
        // title.
        parser.load("http://127.0.0.1/hls/vod/low/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,Intro, part 1\ns0.ts\n", null);

        assertTrue(parser.isValid());
        assertEquals(6.0f, parser.getSegments().get(0).getDuration(), 0f);
    }
}
