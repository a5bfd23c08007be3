/*
 * Each test builds its own AudioCacheMap with a capacity and an optional listener for dropped
 * entries, under the setup of AppTest. The tests drive the map only through its setters, merge and
 * makePath. They then check what it keeps, which values win, and which file paths it hands out.
 * The eviction test and the path test also create real files, in the app cache dir and the map's
 * directory.
 */
package com.solneria.paraninewsongs;

import android.os.Looper;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of AudioCacheMap that the cache service's downloads, merges and lookups rest on. */
public class AudioCacheMapTest extends AppTest {
    private static final String A = "http://h/a.wav", B = "http://h/b.wav", C = "http://h/c.wav",
            D = "http://h/d.wav", E = "http://h/e.wav";

    @Test
    public void pastCapacityTheOldestEntryNotPinnedQueuedOrDownloadingIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 4; the listener records each dropped entry as "link path success".
        AudioCacheMap map = new AudioCacheMap(4, (link, path, success) -> deleted.add(link + " " + path + " " + success));
        // A is pinned, B queued, C downloading and D stopped with a file, so D is the only entry
        // that may be dropped.
        map.setCached(A, true);
        map.setPath(A, file("a.wav"));
        map.setStatus(B, CacheItem.CacheState.QUEUED);
        map.setStatus(C, CacheItem.CacheState.DOWNLOADING);
        map.setStatus(D, CacheItem.CacheState.STOPPED);
        String dPath = file("d.wav");
        map.setPath(D, dPath);

        // E is the fifth entry and exceeds the capacity of 4; being newest, it stays although it
        // is stopped.
        map.setStatus(E, CacheItem.CacheState.STOPPED);
        map.setPath(E, file("e.wav"));
        // Lets anything the map posted to the main looper run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(D + " " + dPath + " true"), deleted);
        assertFalse(new File(dPath).exists());
        assertFalse(map.contains(D));
        for (String kept : new String[] {A, B, C, E}) {
            assertTrue(kept, map.contains(kept));
        }
        assertTrue(new File(map.getPath(A)).exists());
    }

    @Test
    public void aLinkPinnedWhenEveryEntryIsKeptStaysPinned() {
        // Capacity 2 with three pinned entries: none can be dropped, so the map holds all three.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setCached(A, true);
        map.setCached(B, true);
        map.setCached(C, true);
        assertTrue(map.contains(C));
        assertTrue(map.isCached(C));
    }

    @Test
    public void mergeTakesTheOtherEntryOnlyWhenItIsKeptAndOursIsNot() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        // A: ours STOPPED, theirs DOWNLOADED, so theirs wins with 900. B: ours pinned, so our 200
        // stays. C: theirs only STOPPED, so our 300 stays. D: only theirs has it, so 400 is taken.
        mine.setProgressStatus(A, 100, CacheItem.CacheState.STOPPED);
        theirs.setProgressStatus(A, 900, CacheItem.CacheState.DOWNLOADED);
        mine.setCached(B, true);
        mine.setProgress(B, 200);
        theirs.setProgressStatus(B, 5, CacheItem.CacheState.DOWNLOADED);
        mine.setProgressStatus(C, 300, CacheItem.CacheState.PAUSED);
        theirs.setProgressStatus(C, 7, CacheItem.CacheState.STOPPED);
        theirs.setProgress(D, 400);

        mine.merge(theirs);

        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getStatus(A));
        assertEquals(900, mine.getCachedSize(A));
        assertEquals(200, mine.getCachedSize(B));
        assertEquals(300, mine.getCachedSize(C));
        assertEquals(400, mine.getCachedSize(D));
    }

    @Test
    public void pathsAreUniqueAndLeadBackToTheirLink() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String first = map.makePath("http://h/show/ep.wav");
        assertEquals(map.getDirectory() + "/ep.wav", first);
        map.setPath("http://h/show/ep.wav", first);

        // A link that already holds this path gets the same path back, not "ep-1".
        assertEquals(first, map.makePath("http://h/show/ep.wav"));
        // Another link with the same file name gets "-1" before the extension; the query is not
        // part of the name.
        String second = map.makePath("http://other/ep.wav?token=1");
        assertEquals(map.getDirectory() + "/ep-1.wav", second);
        new File(map.getDirectory()).mkdirs();
        // second is never registered with setPath, only created on disk, so the "ep-2" below shows
        // that existing files are skipped too.
        assertTrue(new File(second).createNewFile());
        assertEquals(map.getDirectory() + "/ep-2.wav", map.makePath("http://third/ep.wav"));

        // getKey turns a registered path back into its link, returns a link unchanged, and returns
        // an unregistered path as it is.
        assertEquals("http://h/show/ep.wav", map.getKey(first));
        assertEquals("http://h/show/ep.wav", map.getKey("http://h/show/ep.wav"));
        assertEquals(second, map.getKey(second));
    }

    private String file(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        // Fails the test if the file already exists, so each name is used once per test.
        assertTrue(file.createNewFile());
        return file.getPath();
    }
}
