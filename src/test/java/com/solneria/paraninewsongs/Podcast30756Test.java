package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Podcast30756's track info shows a file's year where others show its genre; its episode screen
 * blinks the time while the episode plays and holds it still while paused.
 */
public class Podcast30756Test extends AppTest {

    private Podcast30756 open() throws Exception {
        return openFromLauncher(launcherRows().indexOf("Podcast30756"), Podcast30756.class).get();
    }

    @After
    public void resetTags() {
        DataSource.reset();
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsYear() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        Podcast30756 podcast = open();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        podcast.onContextItemSelected(item);
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.year_text).getVisibility());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.genre_text).getVisibility());
    }

    @Test
    public void theEpisodesTimeBlinksWhilePlayingAndHoldsStillWhilePaused() throws Exception {
        Podcast30756 podcast = open();
        RecyclerView recycler = (RecyclerView) podcast.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Podcast30756_Episode episode = Robolectric.buildActivity(Podcast30756_Episode.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        settle();
        View time = episode.findViewById(R.id.time_current);

        episode.findViewById(R.id.play).performClick();
        settle();
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());

        episode.findViewById(R.id.pause).performClick();
        settle();
        int paused = time.getVisibility();
        idle(500);
        assertEquals(paused, time.getVisibility());
        idle(500);
        assertEquals(paused, time.getVisibility());
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }
}
