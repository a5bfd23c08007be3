package com.solneria.paraninewsongs;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Podcast30765_Episode blinks the time while the episode plays and holds it still while paused. */
public class Podcast30765Test extends AppTest {

    @Test
    public void theTimeBlinksWhilePlayingAndHoldsStillWhilePaused() throws Exception {
        Podcast30765 podcast = openFromLauncher(launcherRows().indexOf("Podcast30765"), Podcast30765.class).get();
        RecyclerView recycler = (RecyclerView) podcast.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        Podcast30765_Episode episode = Robolectric.buildActivity(Podcast30765_Episode.class,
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
