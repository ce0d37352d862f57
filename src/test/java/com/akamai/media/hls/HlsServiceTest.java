/*
 * Drives HlsService through its Messenger the way a view would, with the local origin behind it,
 * and checks the replies up to the point where the native library is needed. Replies arrive on a
 * Handler bound to Robolectric's main looper, so they are seen only while that looper is idled,
 * which send does as it polls. The origin records every path it serves, so a request that gets no
 * reply can still be waited on.
 */
package com.akamai.media.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.hls.HlsOrigin;

@RunWith(RobolectricTestRunner.class)
public class HlsServiceTest {
    /**
     * Holds copies because the looper recycles each Message once handleMessage returns.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(Message.obtain(msg));
        }
    });
    private Messenger service;
    /**
     * Written by the HTTP server's threads and read by the test thread, hence a copy-on-write
     * list.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();

    /** Sends a message and waits for the reply of the given kind (or, for reply -1, until the origin served data's "path"). */
    private Message send(int what, int arg1, Bundle data, int reply) throws Exception {
        // arg2 is always 0, and replyTo is set so the service can answer this test's Messenger.
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = client;
        if (data != null) msg.setData(data);
        service.send(msg);
        // Polls for up to 10000 ms in 50 ms steps, idling the main looper each time. The first
        // reply in the list with the wanted what wins, even one left from an earlier request.
        for (int waited = 0; waited < 10000; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : replies) if (m.what == reply) return m;
            // For reply -1 the Bundle must hold a "path"; waited > 0 forces at least one 50 ms
            // pause before that path can end the wait.
            if (reply < 0 && waited > 0 && served.contains(data.getString("path"))) return null;
            Thread.sleep(50);
        }
        throw new AssertionError("no reply " + reply + " to " + what);
    }

    private static Bundle load(String url) {
        Bundle b = new Bundle();
        b.putString("HlsServerUrl", url);
        b.putInt("StartPositionKey", 0);
        return b;
    }

    @Test
    public void answersTheViewsMessagesUpToTheNativeMediaServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The filter is attached to the context that register returns, so every request under /hls
        // is recorded before the origin handles it.
        new HlsOrigin(new File("stubs/hls")).register(server, "/hls").getFilters().add(new Filter() {
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                served.add(exchange.getRequestURI().getPath());
                chain.doFilter(exchange);
            }

            public String description() {
                return "records the paths served";
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/hls/";
        try {
            // the constructor's NativeHelper only logs that libandroid_player.so is missing
            service = new Messenger(Robolectric.setupService(HlsService.class).onBind(new Intent()));
            // Sent without waiting for a reply, but with replyTo like the other messages.
            Message register = Message.obtain(null, 1);
            register.replyTo = client;
            service.send(register);

            // A missing playlist is answered with arg1 1 and the HTTP status 404 in arg2.
            Message playlist = send(3, 0, load(base + "vod/missing.m3u8"), 4);
            assertEquals(1, playlist.arg1);
            assertEquals(404, playlist.arg2);
            // Cleared so that the next send cannot return the earlier reply of the same kind.
            replies.clear();
            playlist = send(3, 0, load(base + "vod/master.m3u8"), 4);
            assertEquals(0, playlist.arg1);
            // arg1 0 and three entries under "Bandwidths", one for each variant of the VOD master
            // playlist.
            assertEquals(3, playlist.getData().getParcelableArray("Bandwidths").length);

            assertTrue(send(13, 0, null, 20) != null);

            // start on 400 kbit/s: the downloader loads the variant's playlist; its segment thread then asks
            // NativeHelper.getBuffersInQueue, which needs libandroid_player.so, as the stop does
            Bundle path = new Bundle();
            path.putString("path", "/hls/vod/low/index.m3u8");
            // arg1 carries 400000. No reply is awaited, so the wait ends once the origin has
            // served the low variant's playlist.
            send(5, 400000, path, -1);
            service.send(Message.obtain(null, 7));
            // The error surfaces while the main looper is idled, not from send itself.
            assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(Looper.getMainLooper()).idle());
        } finally {
            server.stop(0);
        }
    }
}
