package com.akamai.media.hls;

import static org.junit.Assert.assertEquals;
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
    public void keepsEachSegmentsIvAndResolvesRootPathsAndPipesUnderABaseEndingInASlash() throws Exception {
        HttpServer server = HlsOrigin.start(new File("stubs/hls"), 0);
        try {
            String host = "http://127.0.0.1:" + server.getAddress().getPort();
            PlaylistParser parser = new PlaylistParser();
            parser.load(host + "/hls/vod/", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\",IV=0x000000000000000000000000000000a1\n"
                    + "#EXTINF:2.0,\n/hls/vod/low/s0.ts?a=1|b=2\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/hls/key.bin\",IV=0x000000000000000000000000000000a2\n"
                    + "#EXTINF:2.0,\nlow/s1.ts\n#EXT-X-ENDLIST\n", null);

            assertTrue(parser.isValid());
            List<SegmentInfo> segments = parser.getSegments();
            assertEquals(host + "/hls/vod/low/s0.ts?a=1|b=2", segments.get(0).getUrl());
            assertEquals(host + "/hls/vod/low/s1.ts", segments.get(1).getUrl());
            // the key is fetched once (same URI) and each segment keeps the IV of its own tag
            assertSame(segments.get(0).getKey().getKey(), segments.get(1).getKey().getKey());
            assertEquals(16, segments.get(0).getKey().getKey().length);
            assertEquals((byte) 0xa1, segments.get(0).getKey().getIv()[15]);
            assertEquals((byte) 0xa2, segments.get(1).getKey().getIv()[15]);
        } finally {
            server.stop(0);
        }
    }
}
