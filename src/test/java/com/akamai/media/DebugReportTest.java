/*
 * Checks that VideoPlayerView3, with a debug URL set and debugging switched on, sends a report to
 * that URL when it is stopped. A local HTTP server on a free port puts each request's URI and body
 * into a queue, and the test waits up to five seconds for one to arrive.
 */
package com.akamai.media;

import android.app.Application;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** With debugging on, stopping a view uploads its report (summary and log) to the debug URL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the library needs no app Application
public class DebugReportTest {

    @Test
    public void stopUploadsTheDebugReport() throws Exception {
        final BlockingQueue<String> uploads = new ArrayBlockingQueue<String>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is answered with 200 and no body (-1), then closed, so the sender does not
        // wait on the exchange.
        server.createContext("/report", ex -> {
            uploads.add(ex.getRequestURI() + "\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            VideoPlayerView3 view = new VideoPlayerView3(RuntimeEnvironment.getApplication());
            // %ERRORCODE in the URL is replaced by the error code; a stop with no error gives 0.
            view.setDebugUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/report?error=%ERRORCODE");
            view.setDebugingActive(true);
            view.stop();
            String report = uploads.poll(5, TimeUnit.SECONDS);
            // The body must begin with a boundary of dashes and stars and must carry the device
            // line and the log section marker.
            assertTrue(report, report.startsWith("/report?error=0\n--*****"));
            assertTrue(report, report.contains("Device: ") && report.contains("********* LOG **********"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
