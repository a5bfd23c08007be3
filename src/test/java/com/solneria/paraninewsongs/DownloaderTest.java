/*
 * Serves a stub status page from a JDK HttpServer on a free loopback port, runs Downloader on a
 * stream link at that server, and checks what its DownloadListener hears. Each fetch stores the
 * response code and body in volatile fields that the server's handler thread reads. It then idles
 * the main looper so the listener's calls land before the list is returned. The handler also
 * records the User-Agent header of the request.
 */
package com.solneria.paraninewsongs;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How Downloader reads a live stream's status page (7.html) and what it answers when it can't. */
public class DownloaderTest extends AppTest {
    private HttpServer server;
    private String stream;
    /**
     * Volatile because the test thread writes these and the server's own thread reads them.
     */
    private volatile int code;
    private volatile String page;
    private volatile String userAgent;

    @Before
    public void serveTheStatusPage() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the stream link.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The link given to Downloader is /live, while the page is answered only at /7.html on the
        // same host and port.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServing() {
        server.stop(0);
    }

    @Test
    public void theCommaListIsReadWithATitleThatHoldsCommas() {
        List<Object> heard = fetch(200,
                "<HTML><meta http-equiv=\"Pragma\"><BODY>12,1,40,500,9,192,Me, Myself &amp; I, Live</BODY></HTML>");
        // Exactly one callback is allowed, and it must be a result, not a status.
        assertTrue(heard.toString(), heard.size() == 1 && heard.get(0) instanceof DownloadResult);
        DownloadResult result = (DownloadResult) heard.get(0);

        assertEquals(Arrays.asList(12, 1, 40, 500, 9, 192), Arrays.asList(result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
        // The first six numbers fill the counters, and everything after the sixth comma is the
        // title, commas kept and &amp; turned into &.
        assertEquals("Me, Myself & I, Live", result.getSongTitle());
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void aRefusedOrUnreadablePageIsReportedAsAStatus() {
        // A 503 answer is reported as -1; a page with no number list, or with a field that is not
        // a number, is reported as -3.
        assertEquals(Arrays.asList(stream, -1), fetch(503, "busy"));
        assertEquals(Arrays.asList(stream, -3), fetch(200, "<html><body>Stream offline</body></html>"));
        assertEquals(Arrays.asList(stream, -3), fetch(200, "<html><body>1,1,2,3,x,128,Song</body></html>"));
    }

    /** The result the listener got, or the url and code it was told. */
    private List<Object> fetch(int answer, String body) {
        code = answer;
        page = body;
        List<Object> heard = new ArrayList<>();
        new Downloader(new Downloader.DownloadListener() {
            @Override
            public void onResult(DownloadResult result) {
                heard.add(result);
            }

            @Override
            public void onStatus(String requestedUrl, int status) {
                heard.addAll(Arrays.asList(requestedUrl, status));
            }
        }).execute(stream);
        // Runs what Downloader posted to the main thread so the callbacks have filled heard.
        shadowOf(Looper.getMainLooper()).idle();
        return heard;
    }
}
