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

/** Podcast30748's track info shows a file's year tag, not its genre. */
public class Podcast30748Test extends AppTest {

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsYear() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Podcast30748 screen = openFromLauncher(launcherRows().indexOf("Podcast30748"), Podcast30748.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.genre_text));
    }
}
