/*
 * Builds small Playlists of remote entries and pins how next and previous move the cursor under
 * each repeat mode, shuffle mode and advance kind. It also checks that out-of-range indexes are
 * ignored, that playlists match by id, and that AudioItem survives a Parcel and matches other
 * items only by uri.
 */
package com.solneria.paraninewsongs;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The cursor rules of Playlist that the service's next/previous and completion rest on, and AudioItem's identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final Playlist.AdvanceMode AUTO = Playlist.AdvanceMode.AUTO;
    private static final Playlist.AdvanceMode MANUAL = Playlist.AdvanceMode.MANUAL;

    @Test
    public void nextFollowsTheRepeatModeAtTheEndOfTheList() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, 2);
        // At the last index with repeat OFF, AUTO returns false and leaves the cursor at 2, while
        // MANUAL wraps to 0 and returns true.
        assertFalse(off.next(AUTO));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.next(MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK keeps the cursor at 1 under AUTO, but a MANUAL next still moves on to 2.
        assertTrue(one.next(AUTO));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS makes AUTO wrap from the last index, 2, to 0.
        assertTrue(all.next(AUTO));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePicksEveryOtherTrackButNeverTheSameOne() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF, 0);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        // Sixty steps alternate AUTO and MANUAL; each must land on an index other than the one
        // before, and together they must reach all three indexes.
        for (int i = 0; i < 60; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.next(i % 2 == 0 ? AUTO : MANUAL));
            assertNotEquals(before, list.getCurrentIndex());
            seen.add(list.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);

        // Switched to ONE_TRACK, an AUTO next keeps the current track even with shuffle on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        int current = list.getCurrentIndex();
        assertTrue(list.next(AUTO));
        assertEquals(current, list.getCurrentIndex());
    }

    @Test
    public void previousWrapsAndInvalidIndexesAreIgnored() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF, 0);
        // previous from 0 wraps to the last index, 2, then steps back to 1.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(1, list.getCurrentIndex());

        // Both -1 and 3, one past the end of three entries, are ignored, so the cursor stays at 1.
        list.setCurrentIndex(-1);
        list.setCurrentIndex(3);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansTheSameId() {
        Playlist list = playlist(1, Playlist.RepeatMode.OFF, 0);
        // Size and cursor differ, but both ids are Podcast30628/test, so they count as the same
        // playlist.
        assertTrue(list.isSamePlaylist(playlist(2, Playlist.RepeatMode.OFF, 1)));
        assertFalse(list.isSamePlaylist(null));
        Playlist other = playlist(1, Playlist.RepeatMode.OFF, 0);
        other.id = "Podcast30628/other";
        assertFalse(list.isSamePlaylist(other));
    }

    @Test
    public void audioItemCrossesAParcelWithEveryField() {
        AudioItem item = new AudioItem();
        item.uri = "/sdcard/a.wav";
        item.title = "Title";
        item.description = "Description";
        item.artist = "Artist";
        item.album = "Album";
        item.date = "2026";
        item.duration = 125;
        item.type = AudioItem.Type.FILE;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The position goes back to 0 after writing, so reading starts at the parcelled item.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals(Arrays.asList(item.uri, item.title, item.description, item.artist, item.album, item.date),
                Arrays.asList(back.uri, back.title, back.description, back.artist, back.album, back.date));
        assertEquals(125, back.duration);
        assertEquals(AudioItem.Type.FILE, back.type);
    }

    @Test
    public void audioItemsAreTheSameByUriAndTheEmptyItemMatchesNoRealOne() {
        AudioItem a = item("http://h/a.wav");
        assertTrue(a.isSameAs(item("http://h/a.wav")));
        assertFalse(a.isSameAs(item("http://h/b.wav")));
        assertFalse(a.isSameAs(null));
        // The empty item never matches: not a real item, in either direction, and not even a blank
        // new AudioItem.
        assertFalse(a.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.empty().isSameAs(a));
        assertFalse(AudioItem.empty().isSameAs(new AudioItem()));
        // areSame treats two nulls as the same, but a null and an item as different.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(a, null));
    }

    private static AudioItem item(String uri) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        return item;
    }

    private static Playlist playlist(int size, Playlist.RepeatMode repeat, int current) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Each uri also serves as the entry's title and description, and every type is remote,
            // so no entry is read as a feed.
            files[i] = "http://localhost/" + i + ".wav";
            types[i] = "remote";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast30628/test", "Test");
        expander.repeatMode = repeat;
        Playlist list = expander.addTracks(files, files, files, types).build();
        list.setCurrentIndex(current);
        return list;
    }
}
