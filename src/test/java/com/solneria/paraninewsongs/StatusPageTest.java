/*
 * Runs one case per launcher row. Each case opens that row's screen, points item 3 of each shared
 * playlist at a loopback server that answers every request with 404, and taps the same context
 * item twice. The server counts requests, so the test shows that the second tap leaves the failing
 * page alone.
 */
package com.solneria.paraninewsongs;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

/** A live stream whose status page fails is not asked again, on every screen the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StatusPageTest extends AppTest {

    /**
     * Each case carries its row index and the row text, which names the case and, after PACKAGE,
     * gives the screen's class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() throws IOException {
        List<Object[]> screens = new ArrayList<>();
        List<String> rows = launcherRows();
        for (int row = 0; row < rows.size(); row++) {
            screens.add(new Object[] {row, rows.get(row)});
        }
        return screens;
    }

    private final int row;
    private final String name;

    public StatusPageTest(int row, String name) {
        this.row = row;
        this.name = name;
    }

    @Test
    public void aStatusPageThatAnswers404IsFetchedOnce() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 takes any free port, which is read back for the URI below; a backlog of 0 uses
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            Activity screen = openFromLauncher(row, Class.forName(PACKAGE + name).asSubclass(Activity.class)).get();
            // The list's live stream, as its screen and its service share it, moves to that server.
            for (Field field : sharedPlaylistFields(playlistServiceOf(name))) {
                Playlist playlist = (Playlist) field.get(null);
                if (playlist != null) {
                    playlist.getItem(3).uri = "http://localhost:" + server.getAddress().getPort() + "/live.wav";
                }
            }
            for (int tap = 0; tap < 2; tap++) {
                RoboMenuItem item = new RoboMenuItem(3);
                item.setGroupId(6);
                screen.onContextItemSelected(item);
                settle();
            }
            // Two taps but one request: the second tap must not reach the server.
            assertEquals(1, fetches.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
