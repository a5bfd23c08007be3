/*
 * Runs once for each podcast screen from PodcastScreenTest.screens() whose _Episode class extends
 * EpisodeActivity. Each run opens that episode screen with the intent its podcast screen starts,
 * after the test sets TRACK_INDEX. It checks the date, title and position text for an index that
 * has an item, and that an index with none finishes the activity.
 */
package com.solneria.paraninewsongs;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each episode screen written on EpisodeActivity shows the item its podcast screen opened it for. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EpisodeActivityTest extends AppTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() throws Exception {
        List<Object[]> screens = new ArrayList<>();
        for (Object[] screen : PodcastScreenTest.screens()) {
            // A row with no _Episode class makes Class.forName throw, which fails building the
            // case list.
            if (EpisodeActivity.class.isAssignableFrom(
                    Class.forName("com.solneria.paraninewsongs." + screen[1] + "_Episode"))) {
                screens.add(screen);
            }
        }
        return screens;
    }

    private final int row;
    private final String name;

    public EpisodeActivityTest(int row, String name) {
        this.row = row;
        this.name = name;
    }

    /** Opens the screen from the launcher, picks an item's episode and opens what the screen starts. */
    private Activity openEpisode(int index) throws ClassNotFoundException {
        AndromoActivity screen = openFromLauncher(row, Class.forName("com.solneria.paraninewsongs." + name)
                .asSubclass(AndromoActivity.class)).get();
        ((PodcastListAdapter.EpisodeClickListener) screen).onEpisodeClick(1);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Replaces the index in the started intent, so the test picks which item the episode
        // screen opens.
        intent.putExtra("TRACK_INDEX", index);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    @Test
    public void showsTheItemItWasOpenedFor() throws Exception {
        long before = System.currentTimeMillis();
        Activity episode = openEpisode(1);
        String date = ((TextView) episode.findViewById(R.id.date_text)).getText().toString();
        // Either time is accepted, as the relative text may change between the two clock readings.
        assertTrue(date, date.equals(EpisodeScreenTest.relativeDate(before))
                || date.equals(EpisodeScreenTest.relativeDate(System.currentTimeMillis())));
        assertEquals("Episode one", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // Index 1 is shown counted from one, as "2 of 4" through the x_of_y string.
        assertEquals(app.getString(R.string.x_of_y, 2, 4),
                ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
    }

    @Test
    public void anIndexWithNoItemClosesTheScreen() throws Exception {
        // Index 9 is past the items, so the screen must be finishing right after setup.
        assertTrue(openEpisode(9).isFinishing());
    }
}
