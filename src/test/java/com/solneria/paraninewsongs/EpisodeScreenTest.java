/*
 * Opens each launcher row's podcast screen once, taps a row of its list and builds the episode
 * screen from the intent it starts. Only rows whose _Episode source exists and does not extend
 * EpisodeActivity take part. It then drives play and pause, menu items, seek-bar drags,
 * download-progress broadcasts and AudioService intents, and compares the views with the audio and
 * cache services of the base class. The podcast screen is kept in a field, so a second episode
 * screen in one test comes from the same list. Timed behaviour is stepped by idling the main
 * looper through idleFor, and every helper ends with settle().
 */
package com.solneria.paraninewsongs;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of each episode screen the first commit holds whole, opened from its podcast screen's list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeScreenTest extends AppTest {
    /**
     * The link behind list row 1, shown as "Episode one"; EPISODE2 is row 2, "Episode two".
     */
    private static final String EPISODE1 = "http://localhost:18628/episode1.wav";
    private static final String EPISODE2 = "http://localhost:18628/episode2.wav";
    /**
     * Episode one's feed date, parsed by DateParser both for the share text and for relativeDate.
     */
    private static final String EPISODE1_DATE = "Mon, 14 Dec 2026 10:00:00 +0000";

    /** The launcher's rows whose episode screen is a whole screen of its own. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}_Episode")
    public static List<Object[]> screens() throws IOException {
        List<Object[]> screens = new ArrayList<>();
        List<String> rows = launcherRows();
        for (int row = 0; row < rows.size(); row++) {
            Path source = Paths.get("src/main/java/com/solneria/paraninewsongs", rows.get(row) + "_Episode.java");
            // Reads the screen's source text: rows without an _Episode.java are skipped, and those
            // that extend EpisodeActivity are left to EpisodeActivityTest.
            if (Files.exists(source) && !new String(Files.readAllBytes(source), "UTF-8").contains("extends EpisodeActivity")) {
                // The row index is kept so openFromLauncher opens the same row of the launcher.
                screens.add(new Object[] {row, rows.get(row)});
            }
        }
        return screens;
    }

    private final int row;
    private final String name;
    /**
     * Opened on first use and reused, so its started-activity queue yields each episode screen in
     * turn.
     */
    private AndromoActivity podcast;

    public EpisodeScreenTest(int row, String name) {
        this.row = row;
        this.name = name;
    }

    // ---- the jobs ----

    @Test
    public void showsTheEpisodeTappedInTheList() {
        long before = System.currentTimeMillis();
        AndromoActivity episode = openEpisode(1);
        long after = System.currentTimeMillis();

        assertEquals("Episode one", text(episode, R.id.title_text));
        // List row 1 is the second of four tracks.
        assertEquals("2 of 4", text(episode, R.id.track_text));
        assertEquals("A short tone in C.", text(episode, R.id.description_text));
        // The total time shows before anything is played.
        assertEquals("0:02", text(episode, R.id.time_total));
        // The date is shown relative to now, e.g. "Yesterday".
        String date = text(episode, R.id.date_text);
        // before and after bracket the opening, so a relative text that changes in between still
        // matches one of them.
        assertTrue(date, date.equals(relativeDate(before)) || date.equals(relativeDate(after)));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
    }

    @Test
    public void playButtonStreamsTheEpisodeAndTheControlsFollow() {
        AndromoActivity episode = openEpisode(1);

        tap(episode, R.id.play);

        assertTrue(audio.isPlaying());
        assertTrue(audio.isStreaming());
        // The service's index matches the tapped list row, and its current item is episode one's
        // link.
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(EPISODE1, audio.getCurrentItem().uri);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertPlaying(episode, true);
    }

    @Test
    public void pauseButtonPausesTheEpisode() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);

        tap(episode, R.id.pause);

        assertTrue(audio.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        // A pause also marks the cache item PAUSED.
        assertEquals(CacheItem.CacheState.PAUSED, cache.getItemStatus(EPISODE1));
        assertPlaying(episode, false);
    }

    @Test
    public void playAfterAPauseShowsPlayingAndStopShowsStopped() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);
        tap(episode, R.id.pause);

        tap(episode, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));

        menu(episode, R.id.stop);
        // After a stop the status line is empty, unlike the "Paused" text it had after a pause.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void stopMenuStopsPlaybackAndClearsTheControls() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);
        // Five seconds of play first, so the reset to 0:00 and to progress 0 is visible.
        idleFor(5);

        menu(episode, R.id.stop);

        assertTrue(audio.isStopped());
        assertEquals("", text(episode, R.id.status_text));
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, seekBar(episode).getProgress());
        assertPlaying(episode, false);
    }

    @Test
    public void playbackPositionMovesTheSeekBarAndRewindMenuGoesBackToTheStart() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);

        // The position is in milliseconds: after 5 s the text reads 0:05, the bar 5000, and the
        // cache keeps 5000 as the item's cached size.
        idleFor(5);
        assertEquals("0:05", text(episode, R.id.time_current));
        assertEquals(5000, seekBar(episode).getProgress());
        assertEquals(5000, cache.getCachedSize(EPISODE1));

        // Rewind sets the position, the bar and the cached size back to 0 while playback goes on.
        menu(episode, R.id.rewind);

        assertEquals(0, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(0, seekBar(episode).getProgress());
        assertEquals(0, cache.getCachedSize(EPISODE1));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingEpisode() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);

        // Drags to 30000 ms; the player, the time text and the cached size all follow.
        drag(episode, 30000);

        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(episode, R.id.time_current));
        assertEquals(30000, cache.getCachedSize(EPISODE1));
    }

    @Test
    public void downloadMenuSavesTheEpisodeInTheCache() {
        AndromoActivity episode = openEpisode(1);

        menu(episode, R.id.download);

        assertTrue(downloaded(EPISODE1));
        File file = new File(cache.getFilePath(EPISODE1));
        // The cached file has the stub's length, so the full episode was saved.
        assertEquals(new File("stubs/host/episode1.wav").length(), file.length());
        assertEquals("Downloaded", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void cancelDownloadMenuCancelsTheQueuedDownload() {
        AndromoActivity episode = openEpisode(1);

        // Called without settle so the download is still queued when the cancel arrives; its
        // return value is not checked here.
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        menu(episode, R.id.cancel_download);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(EPISODE1));
        assertFalse(downloaded(EPISODE1));
        assertFalse(new File(cache.getFilePath(EPISODE1)).exists());
        assertEquals("Cancelled", text(episode, R.id.status_text));
    }

    @Test
    public void deleteMenuDeletesTheDownloadedFile() {
        AndromoActivity episode = openEpisode(1);
        menu(episode, R.id.download);
        File file = new File(cache.getFilePath(EPISODE1));

        menu(episode, R.id.delete);

        assertFalse(file.exists());
        assertFalse(downloaded(EPISODE1));
        assertEquals("Deleted", text(episode, R.id.status_text));
        // Besides the status text, a toast reports the deletion.
        assertEquals("The downloaded file was deleted", ShadowToast.getTextOfLatestToast());
        // The actual state comes back after a while.
        idleFor(5);
        // After 5 s the status line is empty again, so "Deleted" shows only for a while.
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void downloadProgressIsShownFromTheDownloader() {
        AndromoActivity episode = openEpisode(1);

        // 16384 of 32768 bytes.
        progress(EPISODE1, 16 * 1024, 32 * 1024);

        assertEquals("Downloading " + size(16 * 1024) + " of " + size(32 * 1024), text(episode, R.id.status_text));
        ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(32, bar.getMax());
        // The bar counts one unit per 1024 bytes here: 32768 gives max 32 and 16384 gives progress
        // 16.
        assertEquals(16, bar.getProgress());
    }

    @Test
    public void shareMenuSendsWhatIsListenedTo() {
        AndromoActivity episode = openEpisode(1);

        menu(episode, R.id.share);

        Intent sent = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text names the title, the podcast, episode one's date formatted with
        // FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL, and the link.
        String date = DateUtils.formatDateTime(app, DateParser.parse(EPISODE1_DATE).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals("Listening to Episode one (New Songs Podcast, " + date + ") " + EPISODE1,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackMenuShowsTheEpisodeBeingPlayed() {
        AndromoActivity first = openEpisode(1);
        tap(first, R.id.play);
        // A second screen shows episode two while episode one plays on the service.
        AndromoActivity second = openEpisode(2);
        assertEquals("Episode two", text(second, R.id.title_text));

        // The second screen switches to the playing episode one and shows the pause button.
        menu(second, R.id.goto_current_track);

        assertEquals("Episode one", text(second, R.id.title_text));
        assertEquals("2 of 4", text(second, R.id.track_text));
        assertPlaying(second, true);
    }

    @Test
    public void preferencesMenuOpensThePodcastPreferences() {
        AndromoActivity episode = openEpisode(1);

        menu(episode, R.id.preferences);

        Intent started = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        // The preferences screen must hold "play_mode", the key the download-mode test sets.
        assertTrue(preferences.findPreference("play_mode") != null);
    }

    // ---- the rules they rest on ----

    @Test
    public void aRemoteEpisodeShowsBufferingUntilItIsPrepared() {
        // ShadowMediaPlayer's MediaInfo takes a duration and a preparation delay: 120000 ms long
        // and 2000 ms to prepare, so the status reads "Buffering…" until 2 s have passed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 2000));
        AndromoActivity episode = openEpisode(1);

        tap(episode, R.id.play);
        assertEquals("Buffering…", text(episode, R.id.status_text));

        idleFor(2);
        assertEquals("Streaming", text(episode, R.id.status_text));
    }

    @Test
    public void aPausedEpisodesTimeBlinksUntilItPlaysAgain() {
        AndromoActivity episode = openEpisode(1);
        View time = episode.findViewById(R.id.time_current);
        // For these two, 500 ms of play must leave the time hidden. After a pause, its visibility
        // must not change over the next 500 ms.
        if (name.equals("Podcast30765") || name.equals("Podcast30756")) {
            // These blink the time while playing and hold it still while paused, by their own rule.
            tap(episode, R.id.play);
            idleFor(Duration.ofMillis(500));
            assertEquals(View.INVISIBLE, time.getVisibility());
            tap(episode, R.id.pause);
            int paused = time.getVisibility();
            idleFor(Duration.ofMillis(500));
            assertEquals(paused, time.getVisibility());
            return;
        }
        tap(episode, R.id.play);
        tap(episode, R.id.pause);

        idleFor(Duration.ofMillis(500));
        // On the other screens, 500 ms after a pause the time is hidden; a new play shows it at
        // once and it stays shown.
        assertEquals(View.INVISIBLE, time.getVisibility());

        tap(episode, R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void downloadProgressOfAnotherEpisodeIsIgnoredAndAnUnknownSizeShowsBytesOnly() {
        AndromoActivity episode = openEpisode(1);

        // A broadcast for episode two leaves episode one's screen unchanged: empty status and
        // hidden bar.
        progress("http://localhost:18628/episode2.wav", 16 * 1024, 32 * 1024);
        assertEquals("", text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());

        // A total of 0 counts as unknown: only the bytes done are shown and the bar stays hidden.
        progress(EPISODE1, 20 * 1024, 0);
        assertEquals("Downloading " + size(20 * 1024), text(episode, R.id.status_text));
        assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() {
        AndromoActivity episode = openEpisode(1);
        menu(episode, R.id.download);

        tap(episode, R.id.play);

        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingLocal());
        // A downloaded episode plays locally and reads "Playing", where a remote one reads
        // "Streaming".
        assertEquals("Playing", text(episode, R.id.status_text));
        assertTrue(downloaded(EPISODE1));
    }

    @Test
    public void inDownloadModeThePlayButtonDownloadsTheEpisode() {
        // commit writes at once, before the screen opens and reads the play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("play_mode", "DOWNLOAD").commit();
        AndromoActivity episode = openEpisode(1);

        tap(episode, R.id.play);

        assertTrue(downloaded(EPISODE1));
        assertTrue(new File(cache.getFilePath(EPISODE1)).exists());
    }

    @Test
    public void aDragWhileNotPlayingSetsWherePlayStarts() {
        AndromoActivity episode = openEpisode(1);

        // 1500 ms is shown as 0:01 while the service stays stopped.
        drag(episode, 1500);
        assertEquals("0:01", text(episode, R.id.time_current));
        assertTrue(audio.isStopped());

        tap(episode, R.id.play);
        // Play then starts from the dragged position, so the player's position also formats as
        // 0:01.
        assertEquals("0:01", TimeFormatter.formatTime(audio.getPosition()));
        assertEquals("0:01", text(episode, R.id.time_current));
    }

    @Test
    public void theServiceMovingToAnotherTrackLoadsThatEpisode() {
        AndromoActivity episode = openEpisode(1);
        tap(episode, R.id.play);

        // A NEXT intent sent straight to the service; the screen follows to track 2, shown as "3
        // of 4".
        start(new Intent("com.solneria.paraninewsongs.audio.action.NEXT", null, app, AudioService.class));
        settle();

        assertEquals("Episode two", text(episode, R.id.title_text));
        assertEquals("3 of 4", text(episode, R.id.track_text));
        assertPlaying(episode, true);
    }

    @Test
    public void aDownloadFinishingWhileAnotherEpisodePlaysKeepsItsOwnPosition() {
        AndromoActivity first = openEpisode(1);
        tap(first, R.id.play);
        idleFor(5);
        AndromoActivity second = openEpisode(2);

        menu(second, R.id.download);

        assertTrue(downloaded(EPISODE2));
        // Episode two's cached size stays at or below zero, so episode one's 5 s position is not
        // written to it.
        assertTrue(cache.getCachedSize(EPISODE2) <= 0);
    }

    @Test
    public void stateChangesOfAnotherTrackResetTheControls() {
        AndromoActivity first = openEpisode(1);
        tap(first, R.id.play);
        AndromoActivity second = openEpisode(2);
        drag(second, 1500);
        assertEquals("0:01", text(second, R.id.time_current));

        // PAUSE acts on the playing episode one; the second screen, which shows episode two, drops
        // its dragged 0:01 back to zero and shows the play button, keeping its title.
        start(new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, app, AudioService.class));
        settle();

        assertEquals("0:00", text(second, R.id.time_current));
        assertEquals(0, seekBar(second).getProgress());
        assertPlaying(second, false);
        assertEquals("Episode two", text(second, R.id.title_text));
    }

    @Test
    public void anEpisodeThatFailsToPlayShowsError() {
        // Setting episode one's data source makes preparing it throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE1), new IOException("refused"));
        AndromoActivity episode = openEpisode(1);

        tap(episode, R.id.play);

        assertTrue(audio.isStopped());
        assertEquals("Error", text(episode, R.id.status_text));
        assertPlaying(episode, false);
    }

    @Test
    public void theEpisodeShownIsKeptWhenTheScreenIsRecreated() {
        // The controller is kept so the activity can be recreated.
        ActivityController<? extends AndromoActivity> controller = openEpisodeController(1);
        tap(controller.get(), R.id.play);
        start(new Intent("com.solneria.paraninewsongs.audio.action.NEXT", null, app, AudioService.class));
        settle();

        // After the recreate the screen shows the track the service moved to, not the one in its
        // starting intent.
        controller.recreate();
        settle();

        assertEquals("Episode two", text(controller.get(), R.id.title_text));
    }

    // ---- helpers ----

    private AndromoActivity openEpisode(int row) {
        return openEpisodeController(row).get();
    }

    /** Taps the row of the podcast screen's list (opened once from the launcher) and opens the episode screen it starts. */
    private ActivityController<? extends AndromoActivity> openEpisodeController(int row) {
        if (podcast == null) {
            // The empty suffix gives the podcast screen's own class.
            podcast = openFromLauncher(this.row, screenClass("")).get();
        }
        RecyclerView recycler = (RecyclerView) podcast.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // Measuring and laying out the list gives it rows, so findViewHolderForAdapterPosition
        // does not return null for a visible row.
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The intent the row click started, used to build the episode screen.
        Intent intent = shadowOf(podcast).getNextStartedActivity();
        ActivityController<? extends AndromoActivity> controller =
                Robolectric.buildActivity(screenClass("_Episode"), intent).setup();
        settle();
        return controller;
    }

    private Class<? extends AndromoActivity> screenClass(String suffix) {
        try {
            return Class.forName(PACKAGE + name + suffix).asSubclass(AndromoActivity.class);
        } catch (ClassNotFoundException e) {
            // A missing class fails the test as an AssertionError, so callers need no checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private void tap(AndromoActivity episode, int id) {
        // performClick answers true only when a click listener ran.
        assertTrue(episode.findViewById(id).performClick());
        settle();
    }

    private void menu(AndromoActivity episode, int id) {
        // The screen must report the item as handled.
        assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(id)));
        settle();
    }

    /** Moves the seek bar's thumb as a user does. */
    private void drag(AndromoActivity episode, int progress) {
        // Calls ProgressBar's hidden setProgressInternal with fromUser true and animate false, so
        // the change reaches the listener as a user change.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, seekBar(episode), "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        settle();
    }

    /** The PROGRESS broadcast FileDownloader sends while downloading the link. */
    private void progress(String link, long done, long total) {
        // The action and extras of FileDownloader's PROGRESS broadcast, with the byte counts as
        // longs and a total of 0 for an unknown size.
        Intent intent = new Intent("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", link);
        intent.putExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", done);
        intent.putExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        settle();
    }

    private void idleFor(int seconds) {
        idleFor(Duration.ofSeconds(seconds));
    }

    private void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        settle();
    }

    /** Whether the cache holds the link's file (its entry is pinned). */
    private boolean downloaded(String link) {
        // The pinned flag of the link's cache item.
        return cache.getCacheItem(link).pinned;
    }

    private static void assertPlaying(AndromoActivity episode, boolean playing) {
        // Play and pause swap: while playing only pause is visible, otherwise only play.
        assertEquals(playing ? View.GONE : View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, episode.findViewById(R.id.pause).getVisibility());
    }

    private static String text(AndromoActivity episode, int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(AndromoActivity episode) {
        return (SeekBar) episode.findViewById(R.id.seekbar);
    }

    private String size(long bytes) {
        return Formatter.formatShortFileSize(app, bytes);
    }

    /** The date of episode one as the episode screens show it at that time. */
    static String relativeDate(long now) {
        // Relative to now, to the minute, with abbreviated words and month; EpisodeActivityTest
        // calls it too, with the times it read around the opening.
        return DateUtils.getRelativeTimeSpanString(DateParser.parse(EPISODE1_DATE).getTime(), now,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
    }
}
