/*
 * Checks PlaylistParser on a master playlist, on a media playlist with byte ranges and an AES-128
 * key, and on two malformed inputs. Every case is parsed from text, but the media case also runs a
 * local server because the parser fetches the key URI while loading.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {

    @Test
    public void parsesTheVariantsOfAMasterPlaylist() {
        PlaylistParser parser = new PlaylistParser();
        parser.load("http://example.com/live/master.m3u8?token=1", "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,CODECS=\"mp4a.40.2,avc1.4d401f\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\n"
                + "http://cdn.example.com/high.m3u8\n", null);

        assertTrue(parser.isValid());
        assertTrue(parser.isMaster());
        List<SegmentInfo> variants = parser.getSegments();
        assertEquals(2, variants.size());
        // The relative variant resolves against the master URL's directory, with its ?token=1
        // dropped, while the absolute one is kept as written.
        assertEquals("http://example.com/live/low/index.m3u8", variants.get(0).getUrl());
        assertEquals(800000, variants.get(0).getBandwidth());
        // 640 is the width half of RESOLUTION=640x360.
        assertEquals(640, variants.get(0).getWidth());
        assertEquals("http://cdn.example.com/high.m3u8", variants.get(1).getUrl());
        // A master playlist lists no segments, so its duration is 0.
        assertEquals(0, parser.getDuration());
    }

    @Test
    public void parsesSegmentsWithByteRangesAndAnAes128Key() throws Exception {
        byte[] key = "0123456789abcdef".getBytes("US-ASCII");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the 16 ASCII bytes of key, the same array the test compares against later.
        server.createContext("/keys/k1", exchange -> {
            exchange.sendResponseHeaders(200, key.length);
            exchange.getResponseBody().write(key);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/";
            PlaylistParser parser = new PlaylistParser();
            // URI="/keys/k1" is a root path, so the key is fetched from the server root, not from
            // under /vod/.
            parser.load(base + "index.m3u8", "#EXTM3U\n"
                    + "#EXT-X-TARGETDURATION:10\n"
                    + "#EXT-X-MEDIA-SEQUENCE:7\n"
                    + "#EXT-X-KEY:METHOD=AES-128,URI=\"/keys/k1\",IV=0x000102030405060708090a0b0c0d0e0f\n"
                    + "#EXTINF:9.6,\n"
                    + "#EXT-X-BYTERANGE:1000@500\n"
                    + "seg.ts\n"
                    + "#EXTINF:9.6,\n"
                    + "#EXT-X-BYTERANGE:2000\n"
                    + "seg.ts\n"
                    + "#EXT-X-ENDLIST\n", null);

            assertTrue(parser.isValid());
            assertFalse(parser.isMaster());
            assertTrue(parser.isEndList());
            List<SegmentInfo> segments = parser.getSegments();
            assertEquals(2, segments.size());
            SegmentInfo first = segments.get(0), second = segments.get(1);
            // Sequence numbers count up from EXT-X-MEDIA-SEQUENCE:7.
            assertEquals(7, first.getSequence());
            assertEquals(8, second.getSequence());
            assertEquals(9.6f, first.getDuration(), 0.001f);
            // The second segment starts after the first one's 9.6 s, which reads back as 10.
            assertEquals(10, second.getStartTime());
            assertEquals(base + "seg.ts", first.getUrl());
            // 1000@500 covers bytes 500 to 500 + 1000 - 1 = 1499.
            assertEquals("bytes=500-1499", first.getRangeHeader());
            // 2000 with no offset continues after the previous range, so bytes 1500 to 1500 + 2000
            // - 1 = 3499.
            assertEquals("bytes=1500-3499", second.getRangeHeader());
            // The akSDKRange query is length-offset, 2000-1500, which picks the second segment
            // even though both share seg.ts.
            assertEquals(second, parser.getSegmentByUrl(base + "seg.ts?akSDKRange=2000-1500"));
            assertArrayEquals(key, first.getKey().getKey());
            // 9.6 + 9.6 = 19.2 seconds, which reads back as the whole number 19.
            assertEquals(19, parser.getDuration());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rejectsASegmentWithoutDurationAndMediaTagsInAMaster() {
        PlaylistParser parser = new PlaylistParser();
        // A URI line with no EXTINF before it makes the playlist invalid.
        parser.load("http://example.com/a.m3u8", "#EXTM3U\nseg.ts\n", null);
        assertFalse(parser.isValid());

        // A master that also holds an EXTINF tag is rejected, and the same parser accepts a second
        // load.
        parser.load("http://example.com/a.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nv.m3u8\n#EXTINF:9,\n", null);
        assertFalse(parser.isValid());
    }
}
