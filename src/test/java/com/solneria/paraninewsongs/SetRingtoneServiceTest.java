/*
 * Starts SetRingtoneService directly with an intent built like the one the screen sends, and
 * checks the single broadcast it answers with. A listener set before each test records the
 * RINGTONE_SET and ERROR actions. onlyAction asserts that exactly one arrived. One test makes the
 * first bundled track the default alarm, then checks the copied file and the alarm setting. The
 * other passes a file that does not exist and expects an error, no alarm set and no copy made.
 */
package com.solneria.paraninewsongs;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SetRingtoneService sent the intent Podcast30628.setAsRingtone builds. */
public class SetRingtoneServiceTest extends AppTest {
    private static final String PREFIX = "com.solneria.paraninewsongs.SetRingtoneService.";

    private List<Intent> received;

    @Before
    public void listenForTheAnswers() {
        received = listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
    }

    @Test
    public void theBundledToneBecomesTheDefaultAlarm() throws Exception {
        // The item is built by the same expander from Podcast30628's track arrays, so its uri is
        // the asset name "tone.wav".
        AudioItem tone = new Playlist.PlaylistExpander(app).withResources(app, R.array.Podcast30628_track_files,
                R.array.Podcast30628_track_titles, R.array.Podcast30628_track_descriptions,
                R.array.Podcast30628_track_types).build().getItem(0);
        assertEquals("tone.wav", tone.uri);

        setAsAlarm(tone);

        assertEquals(PREFIX + "RINGTONE_SET", onlyAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.wav");
        try (InputStream asset = app.getAssets().open("tone.wav")) {
            // The copy in the public alarms folder must have the asset's size.
            assertEquals(asset.available(), copy.length());
        }
        // No media store runs here, so the service falls back to the file's own uri.
        assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void anItemWhoseFileCannotBeReadIsAnError() {
        AudioItem missing = new AudioItem();
        // A path under the files folder that is never created, typed as FILE, so the service has
        // to open it as a file and fail.
        missing.uri = new File(app.getFilesDir(), "gone.wav").getPath();
        missing.type = AudioItem.Type.FILE;

        setAsAlarm(missing);

        assertEquals(PREFIX + "ERROR", onlyAction());
        assertTrue(received.get(0).hasExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.wav").exists());
    }

    /** As Podcast30628.setAsRingtone sends it for the screen's playlist (no asset folder). */
    private void setAsAlarm(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        app.startService(intent);
        settle();
    }

    private String onlyAction() {
        // Fails unless exactly one answer was broadcast, so a service that sent both actions or
        // neither is caught.
        assertEquals(1, received.size());
        return received.get(0).getAction();
    }
}
