package com.solneria.paraninewsongs;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService sent the PLAY intents the screens build: what follows a finished track, and a play
 * for a playlist the service does not hold yet.
 */
public class AudioServiceTest extends AppTest {
    private static final String ID = "Podcast30628/podcast_playlist_3";

    @Test
    public void aFinishedTrackIsFollowedAsTheRepeatModeSays() throws Exception {
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 0);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
        assertEquals("played again from the start", 1000, audio.getPosition());

        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 2);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        playToTheEnd(Playlist.RepeatMode.OFF, 2);
        assertEquals(2, audio.currentTrackIndex);
        assertTrue(audio.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlaysWhenItIsDelivered() throws Exception {
        Playlist list = screenPlaylist();
        Podcast30628.createPendingPlayIntent(app, list, 1, "Feed", RequestCodes.next()).send();
        start(shadowOf(app).getNextStartedService());

        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(Podcast30628_PlaylistManager.ACTION_LOAD, load.getAction());
        assertEquals(Podcast30628_PlaylistManager.class.getName(), load.getComponent().getClassName());
        assertTrue(audio.isStopped());

        Playlist other = screenPlaylist();
        other.id = "Podcast30628/other";
        AudioService.onPlaylistLoaded(other);
        settle();
        assertTrue(audio.isStopped());

        AudioService.onPlaylistLoaded(list);
        settle();
        assertSame(list, audio.getPlaylist());
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());
    }

    /** Plays the track of a new copy of the screen's playlist and lets the 120 s track run out, plus 1 s. */
    private void playToTheEnd(Playlist.RepeatMode mode, int index) throws Exception {
        Playlist list = screenPlaylist();
        list.repeatMode = mode;
        audio.setPlaylist(list);
        Podcast30628.createPendingPlayIntent(app, list, index, null, RequestCodes.next()).send();
        settle();
        assertEquals(index, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        settle();
    }

    /** The playlist the screen builds from its resources: tone.wav, the feed link, the live stream. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "New Songs");
        return expander.withResources(app, R.array.Podcast30628_track_files, R.array.Podcast30628_track_titles,
                R.array.Podcast30628_track_descriptions, R.array.Podcast30628_track_types).build();
    }
}
