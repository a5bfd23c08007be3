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

/** Podcast30751's track info shows a file's genre tag in its comment row and no description. */
public class Podcast30751Test extends AppTest {

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsGenreAsComment() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        Podcast30751 screen = openFromLauncher(launcherRows().indexOf("Podcast30751"), Podcast30751.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Folk", text(dialog, R.id.shoutcast_text));
        assertEquals(null, text(dialog, R.id.genre_text));
        assertEquals(null, text(dialog, R.id.description_text));
    }
}
