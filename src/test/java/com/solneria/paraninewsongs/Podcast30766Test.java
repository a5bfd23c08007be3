/*
 * Checks Podcast30766's track-info dialog when the retriever throws for episode one's URL. The
 * title row must still start with the item's title and must also carry the exception's message.
 */
package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertTrue;

/** Podcast30766 names the read error under the title when a file's track info cannot be read. */
public class Podcast30766Test extends AppTest {

    @Test
    public void trackInfoOfAFileThatCannotBeReadShowsTheError() throws Exception {
        // The error is registered before the screen opens, so any read the screen makes of that
        // URL, from the first one on, throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:18628/episode1.wav"),
                new IllegalArgumentException("not audio"));
        Podcast30766 screen = openFromLauncher(launcherRows().indexOf("Podcast30766"), Podcast30766.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // The title is passed as the assertion message, so a failure prints the whole row.
        assertTrue(title, title.startsWith("Episode one"));
        assertTrue(title, title.contains("not audio"));
    }
}
