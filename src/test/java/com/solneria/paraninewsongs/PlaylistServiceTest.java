/*
 * Runs the same service checks against each playlist service whose screen is on the launcher,
 * apart from Podcast30628's. services() turns each launcher row into the row index, the screen
 * name and its service's name. The constructor derives the action prefix from the service name,
 * and intent() and listenToService() both build their actions from that prefix. Tests that need
 * the screen's shared playlist open the screen through the launcher and read that playlist back by
 * reflection over the service's static fields.
 */
package com.solneria.paraninewsongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * LOAD, EXPAND, SAVE and CANCEL of each playlist service, as its screen from the launcher starts
 * them and then as intents. Podcast30628's own service is tested in depth by PlaylistManagerTest.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServiceTest extends AppTest {

    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";

    /**
     * The runner labels each case by its third parameter, the service name.
     */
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
        // The service class is looked up as PACKAGE plus the service name; every intent carries a
        // file name and a one-day maximum age.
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
        // The first answer must be PLAYLIST_NOT_LOADED, while the expand and the save may come at
        // any later position.
        openFromLauncher(row, Class.forName(PACKAGE + screen).asSubclass(AndromoActivity.class));
        List<String> names = names(received);
        assertEquals(names.toString(), "PLAYLIST_NOT_LOADED", names.get(0));
        assertTrue(names.toString(), names.contains("PLAYLIST_EXPANDED"));
        assertTrue(names.toString(), names.contains("PLAYLIST_SAVED"));
        // The file to reload is the one named by the save broadcast, not one built from the screen
        // name.
        String file = received.get(names.indexOf("PLAYLIST_SAVED")).getStringExtra(EXTRA + "FILENAME");
        assertTrue(file, app.getFileStreamPath(file).length() > 0);

        // Cleared so that the first answer checked is the reply to this LOAD.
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
        // All three are queued before one settle, so CANCEL arrives while LOAD and EXPAND are
        // still waiting.
        app.startService(intent("LOAD", screen + "_playlist.json"));
        app.startService(intent("EXPAND", screen + "_playlist.json"));
        app.startService(intent("CANCEL", screen + "_playlist.json"));
        settle();
        // Each answers once, as cancelled, not as failed.
        List<String> statuses = new ArrayList<>();
        for (Intent error : received) {
            statuses.add(error.getStringExtra(EXTRA + "STATUS"));
        }
        // Comparing the whole list also proves that no third broadcast arrived.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), statuses);
    }

    @Test
    public void aLoadWithoutAFileNameIsRefused() throws Exception {
        List<Intent> received = listenToService();
        // An empty name must bring exactly one answer, and that answer may not be PLAYLIST_LOADED.
        app.startService(intent("LOAD", ""));
        settle();
        assertEquals(1, received.size());
        assertTrue(names(received).toString(), !names(received).contains("PLAYLIST_LOADED"));
    }

    @Test
    public void aBrokenSavedFileIsAnErrorNotALoadStillRunning() throws Exception {
        // Mode 0 replaces any existing file with a truncated JSON object.
        try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
            out.write("{\"id\": \"x/".getBytes("UTF-8"));
        }
        List<Intent> received = listenToService();
        app.startService(intent("LOAD", screen + "_playlist.json"));
        settle();
        // The only answer is PLAYLIST_NOT_LOADED with ERROR_LOADING, so the failed parse ends the
        // load with an answer.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), names(received));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlayWaitingForItsPlaylistPlaysTheRefreshedOne() throws Exception {
        AndromoActivity shown = openFromLauncher(row, Class.forName(PACKAGE + screen).asSubclass(AndromoActivity.class)).get();
        RecyclerView list = (RecyclerView) shown.findViewById(R.id.recycler);
        // A play of track 2, aimed at the shared playlist's id and carrying an immutable broadcast
        // PendingIntent as its load intent, goes straight to audio.onStartCommand before refresh
        // is chosen.
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", 2);
        play.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", sharedPlaylist().id);
        play.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("nothing"), PendingIntent.FLAG_IMMUTABLE));
        audio.onStartCommand(play, 0, 1);
        shown.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        settle();
        // assertSame demands the very object the adapter shows at index 2 after the refresh, so an
        // equal item from the earlier playlist would fail.
        assertSame(((PodcastListAdapter) list.getAdapter()).getItem(2), audio.getCurrentItem());
    }

    /** The playlist the service shares with its screen, in a static field of the service. */
    private Playlist sharedPlaylist() throws Exception {
        // Returns the first of the static fields that holds a value, since field.get(null) reads a
        // static field; if none is set, the test fails.
        for (Field field : sharedPlaylistFields(service)) {
            if (field.get(null) != null) {
                return (Playlist) field.get(null);
            }
        }
        throw new AssertionError(service + " shares no playlist");
    }
}
