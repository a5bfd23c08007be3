// Stand-in for the analytics service: nothing is sent anywhere; events only go to the debug log.
package com.solneria.paraninewsongs;

import android.util.Log;

public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }
}
