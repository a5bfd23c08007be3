package com.solneria.paraninewsongs;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * LOAD, EXPAND, SAVE and CANCEL of each playlist service, as its screen from the launcher starts
 * them and then as intents. Podcast30628's own service is tested in depth by PlaylistManagerTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServiceTest extends AppTest {

    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> services() throws IOException {
        List<Object[]> services = new ArrayList<>();
        List<String> rows = launcherRows();
        for (int row = 0; row < rows.size(); row++) {
            if (!rows.get(row).equals("Podcast30628")) {
                services.add(new Object[] {row, rows.get(row), playlistServiceOf(rows.get(row))});
            }
        }
        return services;
    }

    private final int row;
    private final String screen;
    private final String service;
    private final String prefix;

    public PlaylistServiceTest(int row, String screen, String service) {
        this.row = row;
        this.screen = screen;
        this.service = service;
        this.prefix = actionPrefixOf(service);
    }

    private List<Intent> listenToService() {
        return listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private Intent intent(String action, String file) throws ClassNotFoundException {
        Intent intent = new Intent(prefix + "action." + action, null, app, Class.forName(PACKAGE + service));
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        return intent;
    }

    private static List<String> names(List<Intent> received) {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    @Test
    public void theScreenLoadsExpandsAndSavesThenALoadReadsTheSavedFile() throws Exception {
        List<Intent> received = listenToService();
        openFromLauncher(row, Class.forName(PACKAGE + screen).asSubclass(AndromoActivity.class));
        List<String> names = names(received);
        assertEquals(names.toString(), "PLAYLIST_NOT_LOADED", names.get(0));
        assertTrue(names.toString(), names.contains("PLAYLIST_EXPANDED"));
        assertTrue(names.toString(), names.contains("PLAYLIST_SAVED"));
        String file = received.get(names.indexOf("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME");
        assertTrue(file, app.getFileStreamPath(file).length() > 0);

        received.clear();
        app.startService(intent("LOAD", file));
        settle();
        // The open screen answers a load by saving its playlist again.
        assertEquals("PLAYLIST_LOADED", names(received).get(0));
    }

    @Test
    public void cancelTurnsTheQueuedLoadAndExpandIntoErrors() throws Exception {
        // The screen has shared the playlist EXPAND starts from.
        openFromLauncher(row, Class.forName(PACKAGE + screen).asSubclass(AndromoActivity.class));
        // A fresh instance, as on a device where the service stopped once its queue ran out.
        intentServices.clear();
        List<Intent> received = listenToService();
        app.startService(intent("LOAD", screen + "_playlist.json"));
        app.startService(intent("EXPAND", screen + "_playlist.json"));
        app.startService(intent("CANCEL", screen + "_playlist.json"));
        settle();
        // Each answers once, as cancelled, not as failed.
        List<String> statuses = new ArrayList<>();
        for (Intent error : received) {
            statuses.add(error.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void aLoadWithoutAFileNameIsRefused() throws Exception {
        List<Intent> received = listenToService();
        app.startService(intent("LOAD", ""));
        settle();
        assertEquals(1, received.size());
        assertTrue(names(received).toString(), !names(received).contains("PLAYLIST_LOADED"));
    }
}
