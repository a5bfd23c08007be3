/*
 * Shows the preference screen built from the podcast_preferences resource and reads back the saved
 * play mode as a PlayerType. getDefaultPlayMode is static, so other code can read the choice with
 * any Context while no preference screen is open.
 */
package com.solneria.paraninewsongs;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PodcastPreferences extends PreferenceActivity {

    private static final String KEY_PLAY_MODE = "play_mode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** The chosen play mode; STREAM when none is saved or the saved value is unknown. */
    public static PlayerType getDefaultPlayMode(Context context) {
        String value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayerType.STREAM.name());
        try {
            // valueOf needs the exact constant name, so a value saved with other casing or an
            // older name falls into the catch and gives STREAM.
            return PlayerType.valueOf(value);
        } catch (IllegalArgumentException | NullPointerException e) {
            return PlayerType.STREAM;
        }
    }
}
