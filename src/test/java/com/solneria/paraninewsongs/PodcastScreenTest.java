/*
 * Runs one set of checks against every launcher row named "Podcast" plus digits that
 * onPodcastActivity rejects, opening that screen's class from its row before each test. Tests act
 * the way a user would: button clicks, options-menu items, and context-menu items whose group id
 * picks the action and whose item id picks the row. Each of these is followed by settle(). Results
 * are read from the shared audio service and cache, from broadcasts, toasts and started intents,
 * and from the recycler's rows once they are laid out.
 */
package com.solneria.paraninewsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of each podcast screen the launcher lists, opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreenTest extends AppTest {

    /**
     * Episode one's URL on PodcastHost's port. It keys both the cache entries and the retriever
     * error in these tests.
     */
    private static final String EPISODE_1 = "http://localhost:18628/episode1.wav";

    /** The launcher's rows that are podcast screens of their own (PodcastActivityTest runs over the others). */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() throws IOException {
        List<Object[]> screens = new ArrayList<>();
        List<String> rows = launcherRows();
        for (int row = 0; row < rows.size(); row++) {
            // Rows that onPodcastActivity accepts are left to PodcastActivityTest, so no screen is
            // run by both classes.
            if (rows.get(row).matches("Podcast\\d+") && !onPodcastActivity(rows.get(row))) {
                screens.add(new Object[] {row, rows.get(row)});
            }
        }
        return screens;
    }

    private final int row;
    private final String name;
    private AndromoActivity screen;
    private RecyclerView recycler;

    public PodcastScreenTest(int row, String name) {
        this.row = row;
        this.name = name;
    }

    @Before
    public void open() throws ClassNotFoundException {
        // PACKAGE joined with the row name gives the screen's class; asSubclass throws if that
        // class is not an AndromoActivity.
        screen = openFromLauncher(row, Class.forName(PACKAGE + name)
                .asSubclass(AndromoActivity.class)).get();
        recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The texts of the rows, laid out as a phone would show them. */
    private List<String> rows() {
        // Row views exist only after a measure and layout pass, so the recycler is laid out in a
        // fixed 480 by 2000 box each time before its texts are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return texts(recycler);
    }

    private void click(int id) {
        // click, menu and contextAction all end with settle(), so a test can assert straight after
        // calling them.
        screen.findViewById(id).performClick();
        settle();
    }

    private boolean menu(int id) {
        // Returns whether the screen handled the item; the refresh and repeat-mode tests assert
        // it.
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
        return handled;
    }

    private void contextAction(int action, int row) {
        // The item id carries the playlist row and the group id the action; every context action
        // in this class is sent this way.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(action);
        screen.onContextItemSelected(item);
        settle();
    }

    @Test
    public void opensWithItsTitleAndListsTheExpandedPlaylist() {
        assertEquals(AppUtils.getActivityName(app, row), screen.getTitle().toString());
        List<String> rows = rows();
        assertTrue(rows.containsAll(List.of("Welcome tone", "Episode one", "Episode two", "Live radio")));
        // Four adapter items against four expected titles shows the list holds nothing beyond
        // them.
        assertEquals(4, recycler.getAdapter().getItemCount());
    }

    @Test
    public void transportButtonsDriveTheAudioService() {
        click(R.id.play);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(audio.isPlaying());
        assertEquals("Welcome tone", audio.getCurrentItem().title);
        // Once the service plays, one row's status text reads as playing.
        assertTrue(rows().contains(app.getString(R.string.row_status_playing)));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.next);
        assertEquals("Episode one", audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Welcome tone", audio.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void aRowLeftForAnotherNoLongerSaysItPlays() {
        // Action 15 is sent for row 1 and then for row 2, so row 1 is the row that was left for
        // another.
        contextAction(15, 1);
        contextAction(15, 2);
        assertEquals("Episode two", audio.getCurrentItem().title);
        rows();
        // Only row 1's own view is read, so row 2 showing as playing cannot satisfy or break the
        // check.
        List<String> left = texts(recycler.findViewHolderForAdapterPosition(1).itemView);
        assertFalse(left.toString(), left.contains("Streaming") || left.contains(app.getString(R.string.row_status_playing)));
    }

    @Test
    public void aPlaybackErrorShowsAsTheTrackTitle() {
        // The shadow player throws this IOException for the live stream's URL. The title view must
        // then show the formatted error built from the item's title and the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18628/live.wav"),
                new IOException("connection refused"));
        contextAction(15, 3);
        assertEquals(app.getString(R.string.audio_playback_error, "Live radio", "connection refused"),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void notificationActionsReachTheService() throws Exception {
        click(R.id.play);
        Notification notification = shadowOf(audio).getLastForegroundNotification();
        assertNotNull(notification);
        // The test relies on the notification's action order: actions[1] is sent to pause and
        // actions[2] to stop.
        Notification.Action pause = notification.actions[1];
        pause.actionIntent.send();
        settle();
        assertTrue(audio.isPaused());
        notification.actions[2].actionIntent.send();
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatModeFromTheMenuIsKeptInPreferences() {
        click(R.id.play);
        assertTrue(menu(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // The mode is stored as the enum's name under REPEAT_MODE, in a preference file named
        // after SoundBoardActivity rather than this screen.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
    }

    @Test
    public void repeatModeSurvivesARefresh() {
        click(R.id.play);
        menu(R.id.repeat_mode_all);
        menu(R.id.refresh);
        // The mode chosen before the refresh is still on the service's playlist after the refresh
        // rebuilt the items.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void theIndicatorsCycleRepeatAndToggleShuffle() {
        click(R.id.play);
        // The loop asserts the mode after each indicator click, expecting ONE_TRACK, ALL_TRACKS
        // and OFF in that order.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getPlaylist().repeatMode);
        }
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // Turning shuffle on also shows a toast; the second click turns it back to SEQUENTIAL.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void refreshExpandsTheFeedAgainAndSavesIt() {
        Object before = ((PodcastListAdapter) recycler.getAdapter()).getItem(1);
        // The action is built from the screen's name, so only this screen's own playlist manager
        // is heard.
        List<Intent> saved = listen("com.solneria.paraninewsongs." + name + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        assertTrue(menu(R.id.refresh));
        // A refresh must broadcast exactly one save.
        assertEquals(1, saved.size());
        assertTrue(new File(app.getFilesDir(), name + "_playlist.json").exists());
        Object after = ((PodcastListAdapter) recycler.getAdapter()).getItem(1);
        // A new item object with the same title shows the list was rebuilt from the feed, not left
        // as it was.
        assertNotSame(before, after);
        assertEquals("Episode one", ((AudioItem) after).title);
    }

    @Test
    public void trackInfoShowsTheLiveStreamStatusPage() {
        // Row 3 is the live stream. Status page values such as listeners and bitrate must appear
        // in the shoutcast_text row.
        contextAction(6, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String info = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(info, info.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(info, info.contains("Listeners: 3 (2 unique)"));
        assertTrue(info, info.contains("Bitrate: 128 kbps"));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith("Local DJ - Evening, Live"));
    }

    @Test
    public void trackInfoOfTheBundledSoundReadsItsAsset() {
        // This test registers no retriever tags, so the title and description shown for row 0 are
        // the item's own.
        contextAction(6, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welcome tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone shipped with the app.",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileThatCannotBeReadShowsItsTitleOnly() {
        // Every read of episode one's URL throws, leaving only what the item holds to show.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(EPISODE_1),
                new IllegalArgumentException("not audio"));
        contextAction(6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Podcast30766 adds the read error below the title: Podcast30766Test tells it.
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Episode one"));
        // The status row must be GONE, not merely empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void settingARingtoneIsRefusedWithoutAnItemOrStorage() {
        // The permission answer comes with no track picked: the screen says it has no item.
        screen.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the answer to request 3 must give the no-storage toast
        // naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onRequestPermissionsResult(3, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndDeleteAnEpisodeThroughTheCache() {
        // Action 12 on row 1 must leave a cache entry, a file at the cache's path, and a row
        // reading "Downloaded".
        contextAction(12, 1);
        assertTrue(cache.hasCacheEntry(EPISODE_1));
        assertTrue(new File(cache.getFilePath(EPISODE_1)).exists());
        assertTrue(rows().contains("Downloaded"));

        // Action 19 on the same row must drop the cache entry and show the deleted-file toast.
        contextAction(19, 1);
        assertFalse(cache.hasCacheEntry(EPISODE_1));
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingAQueuedDownload() {
        // Episode one's download waits behind episode two's, as a second tap queues it, when the cancel comes.
        for (int row : new int[] {2, 1}) {
            RoboMenuItem download = new RoboMenuItem(row);
            download.setGroupId(12);
            screen.onContextItemSelected(download);
        }
        // Both downloads were sent without settle(), episode two first, so episode one is still
        // waiting when action 13 cancels it.
        contextAction(13, 1);
        // A cancelled download keeps the status CANCELLED but has no cache entry, and its row
        // reads "Cancelled".
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(EPISODE_1));
        assertFalse(cache.hasCacheEntry(EPISODE_1));
        assertTrue(rows().contains("Cancelled"));
    }

    @Test
    public void shareTellsWhatIsPlaying() {
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the playing item's title, then its file name.
        assertEquals("Listening to Welcome tone tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndOpenAnEpisode() throws ClassNotFoundException {
        // Row 2 is made current first, so going to the current track must start the screen's
        // "_Episode" class with TRACK_INDEX 2.
        contextAction(15, 2);
        menu(R.id.goto_current_track);
        Intent current = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getClass().getName() + "_Episode", current.getComponent().getClassName());
        assertEquals(2, current.getIntExtra("TRACK_INDEX", -1));

        rows();
        // Clicking row 1 must start the episode screen with index 1. Building that activity from
        // the intent then shows episode one's title.
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        Activity shown = Robolectric.buildActivity(
                Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode).setup().get();
        assertEquals("Episode one", ((TextView) shown.findViewById(R.id.title_text)).getText().toString());

        // A row with no item gives a negative index, which the screen ignores.
        ((PodcastListAdapter.EpisodeClickListener) screen).onEpisodeClick(-1);
        // getNextStartedActivity takes each intent off the queue, and both earlier intents were
        // already taken. So null here means the -1 click started nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void preferencesScreenOpens() {
        menu(R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The preferences activity is built from the intent the menu started. It is then asked for
        // its default play mode and its play_mode preference.
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(preferences));
        assertNotNull(preferences.findPreference("play_mode"));
    }
}
