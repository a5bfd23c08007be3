package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

/** Podcast30747's track info shows the item's file in place of its description. */
public class Podcast30747Test extends AppTest {

    @After
    public void resetTags() {
        DataSource.reset();
    }

    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoOfTheBundledSoundShowsItsFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone.wav");
        Podcast30747 screen = openFromLauncher(launcherRows().indexOf("Podcast30747"), Podcast30747.class).get();
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("tone.wav", text(dialog, R.id.description_text));
    }
}
