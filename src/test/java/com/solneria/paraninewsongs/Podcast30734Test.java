package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/** Podcast30734's track-info fragments show the item's uri as its description. */
public class Podcast30734Test extends AppTest {

    @After
    public void resetTags() {
        DataSource.reset();
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsUri() throws Exception {
        PodcastActivity screen = openFromLauncher(launcherRows().indexOf("Podcast30734"), Podcast30734.class).get();
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        RoboMenuItem row = new RoboMenuItem(0);
        row.setGroupId(6);
        screen.onContextItemSelected(row);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Folk", text(dialog, R.id.genre_text));
        assertEquals("tone.wav", text(dialog, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
