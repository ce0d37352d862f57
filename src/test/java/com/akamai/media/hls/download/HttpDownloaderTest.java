/*
 * Checks the string and byte-array HTTP downloaders against the local origin. Cookies captured by
 * one downloader are sent by another. A ranged request returns 206 with just that slice, and a
 * host name with an underscore is sent as the Host header. Fast loads and failing loads still
 * report their body or status. A filter on the /hls context records each request's Host and Cookie
 * headers in arrival order.
 */
package com.akamai.media.hls.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {

    @Test
    public void getsARangeWithTheCookiesItCapturedAndAHostHeaderForAnUnderscoreHost() throws Exception {
        List<String> arrived = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        new HlsOrigin(new File("stubs/hls")).register(server, "/hls").getFilters().add(new Filter() {
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                // One entry per request, as "Host Cookie", so index 1 is the segment request that
                // follows the playlist.
                arrived.add(exchange.getRequestHeaders().getFirst("Host") + " " + exchange.getRequestHeaders().getFirst("Cookie"));
                chain.doFilter(exchange);
            }

            public String description() {
                return "records Host and Cookie";
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        try {
            StringHttpDownloader playlist = new StringHttpDownloader();
            // The only load with true as the third argument, and the one whose cookies getCookies
            // returns next.
            assertTrue(((String) playlist.load("http://127.0.0.1:" + port + "/hls/vod/master.m3u8", null, true)).startsWith("#EXTM3U"));
            Hashtable<String, String> cookies = playlist.getCookies();
            assertEquals("1", cookies.get("hls_session"));

            // hls_origin.localhost (stubs/hls/hosts) is resolved by the downloader, which sends the name as Host
            ByteArrayHttpDownloader segment = new ByteArrayHttpDownloader();
            segment.setCookies(cookies);
            // bytes=188-751 is inclusive, 564 bytes, matched below by copyOfRange(file, 188, 752),
            // whose end is exclusive.
            byte[] part = segment.load("http://hls_origin.localhost:" + port + "/hls/vod/high/all.ts", "bytes=188-751", false);
            byte[] file = Files.readAllBytes(new File("stubs/hls/vod/high/all.ts").toPath());
            assertArrayEquals(Arrays.copyOfRange(file, 188, 752), part);
            // 206 shows the server answered the Range header with a partial body.
            assertEquals(206, segment.getResponseCode());
            assertEquals("hls_origin.localhost hls_session=1", arrived.get(1));

            // a load that takes under 1 ms still returns its body
            for (int i = 0; i < 20; i++) {
                // Twenty quick repeated loads, each of which must return a non-null body.
                assertNotNull(playlist.load("http://127.0.0.1:" + port + "/hls/vod/low/index.m3u8", null, false));
            }
            // The low variant has no s9.ts, so the code is 404; the returned body is not checked.
            segment.load("http://127.0.0.1:" + port + "/hls/vod/low/s9.ts", null, false);
            assertEquals(404, segment.getResponseCode());
        } finally {
            server.stop(0);
        }
    }
}
