/*
 * Runs one set of checks against every launcher row that onPodcastActivity accepts. Before each
 * test it loads that row's screen class by name and opens it from its row. Tests drive the screen
 * through its options and context menus. They then read the track-info dialog's rows, toasts, or
 * the broadcasts of the playlist service, whose action prefix the constructor derives from the row
 * name. Retriever tags a test registers are cleared after it, so no test sees another's tags.
 */
package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * The jobs PodcastActivity offers, run over it and every owner on it that the launcher lists,
 * each opened from its row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastActivityTest extends AppTest {

    /**
     * Each parameter pair holds the row index, used to open the screen, and the row name, which
     * also names the test case through {1}.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() throws IOException {
        List<Object[]> screens = new ArrayList<>();
        List<String> rows = launcherRows();
        for (int row = 0; row < rows.size(); row++) {
            if (onPodcastActivity(rows.get(row))) {
                screens.add(new Object[] {row, rows.get(row)});
            }
        }
        return screens;
    }

    private final int row;
    private final String name;
    private final String prefix;
    private PodcastActivity screen;

    public PodcastActivityTest(int row, String name) {
        this.row = row;
        this.name = name;
        // Every broadcast action these tests listen for is this prefix followed by a name such as
        // PLAYLIST_LOADED.
        this.prefix = actionPrefixOf(playlistServiceOf(name)) + "broadcast.";
    }

    @Before
    public void open() throws Exception {
        // The row name doubles as the simple class name in this package; asSubclass throws at once
        // if that class is not a PodcastActivity.
        Class<? extends PodcastActivity> cls =
                Class.forName("com.solneria.paraninewsongs." + name).asSubclass(PodcastActivity.class);
        screen = openFromLauncher(row, cls).get();
    }

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private List<String> rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The recycler creates its row views only in a measure and layout pass, so a fixed 480 by
        // 2000 pixel box is laid out before texts reads them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return texts(recycler);
    }

    /**
     * Podcast30745 never fills the title row, and Podcast30728 only from a title tag (its own test
     * tells that): here their row stays empty.
     */
    private void assertTitle(String title, Dialog dialog) {
        // For these two screens the expected text is an empty string, so the row must be visible
        // but blank; null would mean it was hidden.
        boolean ownRule = name.equals("Podcast30728") || name.equals("Podcast30745");
        assertEquals(ownRule ? "" : title, text(dialog, R.id.title_text));
    }

    private Dialog trackInfo(int row) {
        // The item id is the playlist row and the group id picks the action; every track-info
        // lookup in this class uses 6.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        settle();
        // The newest dialog is returned whatever its kind, which lets a test see that only a
        // progress dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // Hidden rows read as null, so expecting null asserts that the screen hid the row, not
        // merely left it empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndLoadsTheSavedPlaylistThroughItsService() {
        assertEquals(AppUtils.getActivityName(app, row), screen.getTitle().toString());
        assertTrue(rows().containsAll(List.of("Welcome tone", "Episode one", "Episode two", "Live radio")));
        // No play controls: these screens offer no playback.
        assertEquals(View.GONE, screen.findViewById(R.id.music_controls).getVisibility());

        // The expanded list was saved: the next opening loads it.
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());
        // Listening starts before the second opening, so only its broadcasts are counted. One
        // PLAYLIST_LOADED and no PLAYLIST_EXPANDED shows the saved file was read instead of the
        // feed being expanded again.
        List<Intent> loaded = listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
        screen = openFromLauncher(row, screen.getClass()).get();
        assertEquals(1, loaded.size());
        assertEquals(prefix + "PLAYLIST_LOADED", loaded.get(0).getAction());
        // The loaded list holds the same four items the first opening listed.
        assertEquals(4, screen.playlist.size());
    }

    @Test
    public void refreshExpandsTheFeedAgainThenSavesIt() {
        // The old item object is kept so the test can show the refresh put a new instance in its
        // place while the title stayed the same.
        Object before = screen.playlist.getItem(1);
        List<Intent> done = listen(prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED");
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        settle();
        // Exactly two broadcasts, expansion first and saving second; the order shows the save
        // comes after the new expansion.
        assertEquals(2, done.size());
        assertEquals(prefix + "PLAYLIST_EXPANDED", done.get(0).getAction());
        assertEquals(prefix + "PLAYLIST_SAVED", done.get(1).getAction());
        assertNotSame(before, screen.playlist.getItem(1));
        assertEquals("Episode one", screen.playlist.getItem(1).title);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() {
        Dialog dialog = trackInfo(3);
        // Row 3 is the live stream. Its status page text must show in the shoutcast_text row, and
        // its current title must end the title row.
        String info = text(dialog, R.id.shoutcast_text);
        assertTrue(info, info.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(info, info.contains("Listeners: 3 (2 unique)"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Local DJ - Evening, Live"));
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsTags() {
        // Keying every descriptor as "tone.wav" lets the artist, genre and year tags below reach
        // the bundled sound in row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(0);
        assertTitle("Welcome tone", dialog);
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // No album tag is registered, so the album row must be hidden.
        assertEquals(null, text(dialog, R.id.album_text));
        // Each owner's fragments show one more tag, the genre or the year, in a row of their
        // choice (Podcast30728 none: its own test tells it), and the item's description or its
        // file in the description row.
        List<String> third = Arrays.asList(text(dialog, R.id.genre_text), text(dialog, R.id.year_text),
                text(dialog, R.id.shoutcast_text));
        // The != between the two contains checks passes only when exactly one of "Folk" and "1999"
        // appears among the three rows, never both or neither.
        assertTrue(third.toString(), name.equals("Podcast30728") || third.contains("Folk") != third.contains("1999"));
        String description = text(dialog, R.id.description_text);
        // A hidden description row also passes.
        assertTrue(description, description == null || description.equals("tone.wav")
                || description.equals("A short tone shipped with the app."));
    }

    @Test
    public void aSecondLookupShowsNothingOfTheFirst() {
        // The live stream is looked up first, so its status text and title would show in the
        // second dialog if the reused dialog kept them.
        trackInfo(3);
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        Dialog dialog = trackInfo(0);
        // Android prepares the dialog on each show; Robolectric only when it first creates it.
        screen.onPrepareDialog(2, dialog);
        // The text of the whole decor view is joined into one string, so leftovers are caught in
        // any row, not only in the rows named above.
        String shown = texts(dialog.getWindow().getDecorView()).toString();
        assertTrue(shown, shown.contains("The Band") && !shown.contains("Local DJ") && !shown.contains("Listeners"));
    }

    @Test
    public void trackInfoOfAFileThatCannotBeReadShowsWhatTheItemHolds() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18628/episode1.wav"),
                new IllegalArgumentException("not audio"));
        // Row 1 is episode one, whose URL was just set to throw on every read.
        Dialog dialog = trackInfo(1);
        assertTitle("Episode one", dialog);
        // With the read failing, the artist and status rows both read null, meaning hidden.
        assertEquals(null, text(dialog, R.id.artist_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithNoStatusPageIsAnErrorAndIsNotAskedAgain() {
        // Nothing listens on port 1 of this machine.
        screen.playlist.getItem(3).uri = "http://localhost:1/live.wav";
        // The status page fetch fails here, so the wait ends in a toast and the newest dialog is
        // still the progress dialog.
        Dialog progress = trackInfo(3);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No track info dialog follows the wait.
        assertTrue(progress instanceof ProgressDialog);

        // The failed stream is not fetched again: its item's own title shows at once.
        Dialog dialog = trackInfo(3);
        // The title row comes straight from the item, and the status row stays hidden.
        assertTitle("Live radio", dialog);
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
