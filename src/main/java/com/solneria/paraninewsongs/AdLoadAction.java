package com.solneria.paraninewsongs;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen once the ad step before it is over.
 */
public class AdLoadAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdLoadAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        if (activity != null && intent != null)
            activity.startActivity(intent);
    }
}
