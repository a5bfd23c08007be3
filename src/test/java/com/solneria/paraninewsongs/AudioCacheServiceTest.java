/*
 * Exercises the audio cache service on its two entry points: direct calls on the bound object held
 * in cache, and DOWNLOAD or DELETE intents started through app.startService. The checks cover the
 * broadcasts, cache states and files on disk that result. The setup points the service at
 * "audio_cache.dat" and then collects eight broadcast actions into received. Each test reads that
 * list through names() and only(), which shorten the actions to forms such as
 * "AudioCache.DOWNLOADED". download() is a setup step: it fetches a link, checks the file exists
 * and empties the list, so later checks see only the step under test.
 */
package com.solneria.paraninewsongs;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of AudioCacheService as the screens use it: the bound service after
 * setCurrentFile("audio_cache.dat"), or the DOWNLOAD and DELETE intents they send.
 */
public class AudioCacheServiceTest extends AppTest {
    /**
     * Ends in a dot so names() can cut it off with substring(PACKAGE.length()), leaving for
     * example "AudioCache.broadcast.DELETED".
     */
    private static final String PACKAGE = "com.solneria.paraninewsongs.";
    /**
     * Extra keys are this prefix plus a key such as "FROM_URI", "TO_PATH", "STATUS", "FILENAME" or
     * "ERROR_MESSAGE".
     */
    private static final String EXTRA = PACKAGE + "extra.";
    private static final String EPISODE = PodcastHost.url("episode1.wav");
    private static final String OTHER_EPISODE = PodcastHost.url("episode2.wav");
    /**
     * The cache file a screen keeps of its own; the merge test writes it with AudioCacheSaver and
     * expects it removed afterwards.
     */
    private static final String SCREEN_CACHE = "Podcast30628_cache.dat";

    /**
     * Broadcasts caught since the last clear, in arrival order, which the
     * PROGRESS-before-DOWNLOADED check relies on.
     */
    private List<Intent> received;

    @Before
    public void useTheSharedCacheFileAndListen() {
        cache.setCurrentFile("audio_cache.dat");
        // Listening starts only after the switch has settled, so nothing the switch sends is in
        // received.
        settle();
        received = listen(PACKAGE + "FileDownloader.broadcast.PROGRESS",
                PACKAGE + "AudioCache.broadcast.DOWNLOADING", PACKAGE + "AudioCache.broadcast.DOWNLOADED",
                PACKAGE + "AudioCache.broadcast.ALREADY_IN_CACHE", PACKAGE + "AudioCache.broadcast.DELETED",
                PACKAGE + "AudioCache.broadcast.LOADED", PACKAGE + "AudioCache.broadcast.ERROR",
                PACKAGE + "AudioCache.broadcast.STATUS_CHANGE");
    }

    @Test
    public void downloadIntentFetchesTheEpisodeIntoTheCache() {
        app.startService(screenIntent("DOWNLOAD", EPISODE));
        settle();

        List<String> names = names();
        assertTrue(names.toString(), names.contains("FileDownloader.PROGRESS"));
        // If DOWNLOADED is absent its index is -1 and this check fails too, since PROGRESS was
        // just shown to be present.
        assertTrue(names.toString(), names.indexOf("FileDownloader.PROGRESS") < names.indexOf("AudioCache.DOWNLOADED"));
        assertEquals(EPISODE, only("AudioCache.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        CacheItem item = cache.getCacheItem(EPISODE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(cache.hasCacheEntry(EPISODE));
        // Equal lengths with the served stub file show the whole episode was written.
        assertEquals(new File("stubs/host/episode1.wav").length(), new File(item.fileName).length());
        assertNull("the download notification is gone", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadOfACachedEpisodeAnswersAlreadyInCache() {
        download(EPISODE);

        // The second download of a cached link must answer true; no settle in between is needed
        // because the first download already finished.
        assertTrue(cache.downloadFile(EPISODE, false));
        settle();

        assertEquals(cache.getFilePath(EPISODE), only("AudioCache.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(names().contains("AudioCache.DOWNLOADED"));
        // After the repeat request the link reports READY, while right after the first download
        // getCacheItem showed DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItemStatus(EPISODE));
        assertNull("no download notification is left", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelOfAQueuedDownloadLeavesNoFile() {
        // No settle here, so the download is still QUEUED when the cancels arrive.
        cache.downloadFile(EPISODE, false);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemStatus(EPISODE));

        cache.cancelDownload(EPISODE);
        // A second tap while the first cancel is on its way.
        cache.cancelDownload(EPISODE);
        settle();

        // names() appends the STATUS extra, so a status change to CANCELLED reads
        // "AudioCache.STATUS_CHANGE:CANCELLED"; contains allows more than one such broadcast from
        // the two cancels.
        assertTrue(names().toString(), names().contains("AudioCache.STATUS_CHANGE:CANCELLED"));
        assertFalse(names().contains("AudioCache.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(EPISODE));
        // getFilePath still answers for the cancelled link, but nothing may exist at that path.
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
        // The next request for the link is not taken for the cancelled one.
        download(EPISODE);
    }

    @Test
    public void deleteIntentRemovesTheFileFromDiskAndCache() {
        download(EPISODE);
        String path = cache.getFilePath(EPISODE);

        app.startService(screenIntent("DELETE", EPISODE));
        settle();

        // DELETED reports in TO_PATH the same path the file had before the delete.
        assertEquals(path, only("AudioCache.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCacheEntry(EPISODE));
    }

    @Test
    public void screensOwnCacheFileIsMergedIntoTheCurrentMapThenDeleted() throws Exception {
        // EPISODE gets 1000 in the current map and has no entry in the screen's map, so the merge
        // must leave it at 1000.
        cache.setItemProgress(EPISODE, 1000);
        // A separate map holding only OTHER_EPISODE as downloaded, cached and at 5000, saved under
        // the screen's file name.
        AudioCacheMap screenMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        screenMap.setStatus(OTHER_EPISODE, CacheItem.CacheState.DOWNLOADED);
        screenMap.setCached(OTHER_EPISODE, true);
        screenMap.setProgress(OTHER_EPISODE, 5000);
        AudioCacheSaver.writeMap(app, SCREEN_CACHE, screenMap, null);
        // Cleared so the only LOADED broadcast found is the one the merge sends.
        received.clear();

        cache.mergeAndDeleteCache(SCREEN_CACHE);
        settle();

        assertEquals(SCREEN_CACHE, only("AudioCache.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.hasCacheEntry(OTHER_EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(OTHER_EPISODE));
        assertEquals(5000, cache.getCachedSize(OTHER_EPISODE));
        assertEquals(1000, cache.getCachedSize(EPISODE));
        // The static map for "audio_cache.dat" also holds the merged link, so the merge went into
        // the current file's map.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").contains(OTHER_EPISODE));
        assertFalse(app.getFileStreamPath(SCREEN_CACHE).exists());
    }

    @Test
    public void downloadRefusedByTheServerEndsInErrorWithAMessage() {
        // Two refusals of one loop: 7.html is answered as text/html, and missing.wav is not on the
        // host, so the message must name "text/html" or "404" in turn.
        for (String link : new String[] {PodcastHost.url("7.html"), PodcastHost.url("missing.wav")}) {
            // Cleared each pass so only() finds exactly this link's ERROR.
            received.clear();
            cache.downloadFile(link, false);
            settle();

            String message = only("AudioCache.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(link.endsWith(".html") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(link));
            assertFalse(new File(cache.getFilePath(link)).exists());
        }
    }

    /** The intent a screen sends when the cache service is not bound. */
    private Intent screenIntent(String action, String link) {
        // An explicit intent for AudioCacheService with the action
        // "com.solneria.paraninewsongs.AudioCache.action." plus DOWNLOAD or DELETE, the link going
        // in FROM_URI.
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", link);
        return intent;
    }

    private void download(String link) {
        cache.downloadFile(link, false);
        settle();
        // isFile requires a regular file at the path, not just an entry in the cache.
        assertTrue(new File(cache.getFilePath(link)).isFile());
        received.clear();
    }

    /** The broadcasts received, as "AudioCache.DOWNLOADED" or "AudioCache.STATUS_CHANGE:QUEUED". */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // For "com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE" with STATUS
            // "QUEUED", cutting the prefix and ".broadcast" gives "AudioCache.STATUS_CHANGE", then
            // ":QUEUED" is added; "FileDownloader.broadcast.PROGRESS" becomes
            // "FileDownloader.PROGRESS".
            String name = intent.getAction().substring(PACKAGE.length()).replace(".broadcast", "");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + ":" + status : name);
        }
        return names;
    }

    /** The one broadcast of that name; the others may be status changes and progress. */
    private Intent only(String name) {
        Intent found = null;
        for (Intent intent : received) {
            // Rebuilds the full action, so "AudioCache.DOWNLOADED" becomes
            // "com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED"; this holds only for
            // names with a single dot.
            if (intent.getAction().equals(PACKAGE + name.replace(".", ".broadcast."))) {
                // A second match fails with the list of all names received.
                assertEquals(names().toString(), null, found);
                found = intent;
            }
        }
        assertTrue(names().toString(), found != null);
        return found;
    }
}
