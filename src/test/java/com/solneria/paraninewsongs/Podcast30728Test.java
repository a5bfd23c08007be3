/*
 * Checks what Podcast30728's track-info dialog shows for the bundled sound in row 0. The shadow
 * retriever gets a title tag and a genre tag for the sound, the context action is fired, and the
 * dialog's rows are read back. The @After hook clears the registered tags so later tests start
 * without them.
 */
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

/** Podcast30728's track-info fragments show the title tag in place of the item's title, no genre, and the item's uri as its description. */
public class Podcast30728Test extends AppTest {

    @After
    public void resetTags() {
        DataSource.reset();
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsTitleTagAndItsUri() throws Exception {
        PodcastActivity screen = openFromLauncher(launcherRows().indexOf("Podcast30728"), Podcast30728.class).get();
        // The transform keys every opened file descriptor as "tone.wav", so the tags added below
        // reach the bundled sound whatever descriptor the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone in A");
        // A genre tag is set too, so the null expected for the genre row shows the screen hides
        // that row even when the tag exists.
        ShadowMediaMetadataRetriever.addMetadata("tone.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
        RoboMenuItem row = new RoboMenuItem(0);
        row.setGroupId(6);
        screen.onContextItemSelected(row);
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Tone in A", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.genre_text));
        assertEquals("tone.wav", text(dialog, R.id.description_text));
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A row that is not VISIBLE reads as null, which tells a hidden row apart from a shown but
        // empty one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }
}
