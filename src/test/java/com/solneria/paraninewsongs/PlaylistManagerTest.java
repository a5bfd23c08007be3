/*
 * Drives Podcast30628_PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents shaped like the
 * screen's. It checks the broadcasts the manager answers with, the playlist it shares through
 * static accessors, the status it records and the file it writes. Most jobs go through run, which
 * clears the received list, starts the service and settles, so each check sees only that job's
 * answers. The later tests call PlaylistLoader and PlaylistExpander directly to pin the saving,
 * reading and feed rules those jobs use.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of Podcast30628_PlaylistManager, sent the intents the screen Podcast30628 builds, then
 * the rules of Playlist.PlaylistLoader and PlaylistExpander that LOAD and EXPAND rest on.
 */
public class PlaylistManagerTest extends AppTest {
    /**
     * Name every manager intent carries as FILENAME, and the file the loader and writeFile use.
     */
    private static final String FILE = "Podcast30628_playlist.json";
    /**
     * Id given to the screen's playlist and expected back in broadcasts and in the shared
     * playlist.
     */
    private static final String ID = "Podcast30628/podcast_playlist_3";
    private static final String EXTRA = "com.solneria.paraninewsongs.PlaylistManager.extra.";
    private static final long DAY = 86400000L;

    private List<Intent> received;

    @Before
    public void listenForTheAnswers() {
        // Registered before each test for all five answers the manager may send; every helper
        // below reads the same received list.
        received = listen(Podcast30628_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Podcast30628_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Podcast30628_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Podcast30628_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Podcast30628_PlaylistManager.BROADCAST_ERROR);
    }

    // ---- The jobs, as the screen sends them ----

    @Test
    public void loadOfAFreshSavedFileSharesThePlaylist() throws Exception {
        saveScreenPlaylist(Duration.ZERO);

        // The file was just saved, so it is well within the one-day limit and counts as fresh.
        run(load(DAY));

        Intent loaded = onlyBroadcast("PLAYLIST_LOADED");
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist shared = Podcast30628_PlaylistManager.getSharedPlaylist();
        assertEquals(ID, shared.id);
        // LOAD returns the entries as saved: the feed entry stays a feed URL and is not expanded.
        assertEquals(Arrays.asList("tone.wav", PodcastHost.url("feed.xml"), PodcastHost.url("live.wav")), uris(shared));
        assertEquals(PlaylistStatus.FRESH, Podcast30628_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadWithoutAUsableFileAnswersNotLoadedWithTheReason() throws Exception {
        // No file has been written yet, so the status is NOT_FOUND.
        run(load(DAY));
        assertEquals("NOT_FOUND", onlyBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Stamped 25 hours back, one hour past the one-day limit.
        saveScreenPlaylist(Duration.ofHours(25));
        run(load(DAY));
        assertEquals("STALE", onlyBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Podcast30628_PlaylistManager.readStatus(app));

        // A broken file is refused without an exception, as an error.
        writeFile("{\"id\": \"Podcast30628/");
        run(load(0));
        assertEquals("ERROR_LOADING", onlyBroadcast("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutAFileNameAnswersErrorLoading() {
        // One intent lacks the FILENAME extra and one has it empty; both are answered on the ERROR
        // broadcast, not as PLAYLIST_NOT_LOADED.
        Intent noName = load(DAY);
        noName.removeExtra(EXTRA + "FILENAME");
        Intent emptyName = load(DAY);
        emptyName.putExtra(EXTRA + "FILENAME", "");

        run(noName);
        assertEquals("ERROR_LOADING", onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
        run(emptyName);
        assertEquals("ERROR_LOADING", onlyBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandFetchesTheFeedSharesThePlaylistThenSavesIt() throws Exception {
        // SAVE_AFTER_EXPANDING makes one run answer twice, the expansion first and the save after
        // it.
        run(expand());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names());
        Playlist shared = Podcast30628_PlaylistManager.getSharedPlaylist();
        assertEquals(ID, shared.id);
        // The feed entry between the asset and the stream is replaced in place by its two
        // episodes, so three entries become four.
        assertEquals(Arrays.asList("tone.wav", PodcastHost.url("episode1.wav"), PodcastHost.url("episode2.wav"),
                PodcastHost.url("live.wav")), uris(shared));
        // Index 1 is now the first episode, typed REMOTE, with its title, its duration in seconds
        // and its album filled from the feed.
        AudioItem episode = shared.getItem(1);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        assertEquals("Episode one", episode.title);
        assertEquals(2, episode.duration);
        assertEquals("New Songs Podcast", episode.album);
        assertEquals(AudioItem.Type.STREAM, shared.getItem(3).type);
        assertEquals(PlaylistStatus.SAVED, Podcast30628_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void saveWritesTheScreensPlaylist() {
        // SAVE writes whatever playlist is shared at the time, here the unexpanded screen
        // playlist.
        Podcast30628_PlaylistManager.setSharedPlaylist(screenPlaylist());

        run(managerIntent(Podcast30628_PlaylistManager.ACTION_SAVE));

        assertEquals(FILE, onlyBroadcast("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Podcast30628_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void cancelTurnsTheQueuedLoadAndExpandIntoCancelled() throws Exception {
        saveScreenPlaylist(Duration.ZERO);
        // The three intents are queued with no settle between them, so CANCEL arrives while LOAD
        // and EXPAND still wait; the one settle then lets the queue run.
        app.startService(load(DAY));
        app.startService(expand());
        app.startService(managerIntent(Podcast30628_PlaylistManager.ACTION_CANCEL));
        settle();

        // Two answers arrive in queue order, each on ERROR with a cancelled status, and there is
        // no PLAYLIST_LOADED even though a fresh file exists.
        assertEquals(Arrays.asList("ERROR", "ERROR"), names());
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand still names the playlist: the id of the template that expand()
        // shared.
        assertEquals(ID, received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    // ---- The rules LOAD and EXPAND rest on ----

    @Test
    public void savedPlaylistReadsBackWithItsItemsCursorAndModes() throws Exception {
        Playlist saved = screenPlaylist();
        saved.folder = "sounds";
        saved.setCurrentIndex(2);
        saved.state = AudioService.PlaybackState.Paused;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        AudioItem episode = saved.getItem(1);
        episode.artist = "Local host";
        episode.album = "New Songs Podcast";
        episode.date = "Mon, 14 Dec 2026 10:00:00 +0000";
        episode.duration = 125;
        // Saving uses a loader built around the playlist; reading back takes a loader built empty,
        // then load, then read.
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist read = loader.read(app);

        // read gives a new object, so every field checked below has passed through the file.
        assertNotSame(saved, read);
        assertEquals(ID, read.id);
        assertEquals("New Songs", read.title);
        assertEquals("sounds", read.folder);
        // Matches the itemClassName set in screenPlaylist; activityName equals the part of ID
        // before the slash.
        assertEquals("com.solneria.paraninewsongs.Podcast30628_Episode", read.activityClassName);
        assertEquals("Podcast30628", read.activityName);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, read.state);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(uris(saved), uris(read));
        AudioItem back = read.getItem(1);
        // Index 1 is the unexpanded feed entry, with the title and description from the resource
        // arrays plus the fields set above.
        assertEquals(Arrays.asList("New Songs feed", "The latest episodes.", "Local host", "New Songs Podcast",
                "Mon, 14 Dec 2026 10:00:00 +0000"),
                Arrays.asList(back.title, back.description, back.artist, back.album, back.date));
        assertEquals(125, back.duration);
        assertEquals(Arrays.asList(AudioItem.Type.ASSET, AudioItem.Type.REMOTE, AudioItem.Type.STREAM),
                Arrays.asList(read.getItem(0).type, back.type, read.getItem(2).type));
        // save stamps a time, which load reads back into timestamp.
        assertTrue(loader.timestamp > 0);
    }

    @Test
    public void feedThatCannotBeFetchedOrParsedAddsNothingAndTheOtherEntriesStay() {
        // The four parallel arrays hold files, titles, descriptions and types, one row per entry.
        // missing.xml cannot be fetched, and episode1.wav is typed feed but is not one, so both
        // rows are dropped with nothing in their place.
        Playlist expanded = new Playlist.PlaylistExpander(ID, "New Songs").addTracks(
                new String[] {"tone.wav", PodcastHost.url("missing.xml"), PodcastHost.url("episode1.wav"),
                        PodcastHost.url("live.wav")},
                new String[] {"Welcome tone", "Gone feed", "Not a feed", "Live radio"},
                new String[] {"", "", "", ""},
                new String[] {"asset", "feed", "feed", "stream"}).build();

        assertEquals(Arrays.asList("tone.wav", PodcastHost.url("live.wav")), uris(expanded));
        // The stream keeps its own title after the rows before it were dropped, so titles stay
        // matched to their files.
        assertEquals("Live radio", expanded.getItem(1).title);
        assertEquals(AudioItem.Type.STREAM, expanded.getItem(1).type);
    }

    // ---- Helpers ----

    /** The playlist the screen builds from its resources when it does not expand. */
    private Playlist screenPlaylist() {
        // Built through the context constructor with fields set directly, then filled from the
        // Podcast30628 arrays, which give an asset, a feed and a stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = ID;
        expander.title = "New Songs";
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30628_Episode";
        return expander.withResources(app, R.array.Podcast30628_track_files, R.array.Podcast30628_track_titles,
                R.array.Podcast30628_track_descriptions, R.array.Podcast30628_track_types).build();
    }

    /** Saves the screen's playlist as the manager does, stamped as saved the given time ago. */
    private void saveScreenPlaylist(Duration age) throws Exception {
        new Playlist.PlaylistLoader(screenPlaylist()).save(app, FILE);
        // A zero age keeps the file as saved; any other age rewrites its timestamp field that many
        // milliseconds back, e.g. 25 hours takes 90000000 off.
        if (!age.isZero()) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
            json.put("timestamp", json.getLong("timestamp") - age.toMillis());
            writeFile(json.toString());
        }
    }

    private void writeFile(String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent managerIntent(String action) {
        Intent intent = new Intent(action, null, app, Podcast30628_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    /** As Podcast30628.loadPlaylist builds it. */
    private Intent load(long maxAgeMillis) {
        Intent intent = managerIntent(Podcast30628_PlaylistManager.ACTION_LOAD);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /** As Podcast30628.expandPlaylist builds it, sharing a blank playlist as the template. */
    private Intent expand() {
        // The template holds only the path and the item class; EXPAND fills the entries from the
        // resource ids, and the shared id stays ID.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.path = ID;
        template.itemClassName = "com.solneria.paraninewsongs.Podcast30628_Episode";
        Podcast30628_PlaylistManager.setSharedPlaylist(template.build());
        Intent intent = managerIntent(Podcast30628_PlaylistManager.ACTION_EXPAND);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast30628_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast30628_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast30628_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast30628_track_types);
        // Asks the manager to save once the expand is done, which yields the second broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private void run(Intent intent) {
        // Clearing first leaves in received only the answers to this intent.
        received.clear();
        app.startService(intent);
        settle();
    }

    /** The broadcasts received, by the last part of their action. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, e.g. an action ending in .PLAYLIST_SAVED becomes
            // PLAYLIST_SAVED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private Intent onlyBroadcast(String name) {
        // Fails unless exactly one broadcast arrived and it has this name.
        assertEquals(Arrays.asList(name), names());
        return received.get(0);
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }
}
