package com.solneria.paraninewsongs;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Podcast30733 keeps its own listener for a stream's status page: a failing page ends the wait. */
public class Podcast30733Test extends AppTest {

    @Test
    public void aFailingStatusPageClosesTheWaitDialog() throws Exception {
        Podcast30733 screen = openFromLauncher(launcherRows().indexOf("Podcast30733"), Podcast30733.class).get();
        // Nothing listens on port 1 of this machine.
        Podcast30733_PlaylistManager.getCurrentPlaylist().getItem(3).uri = "http://localhost:1/live.wav";
        RoboMenuItem trackInfo = new RoboMenuItem(3);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        settle();
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
