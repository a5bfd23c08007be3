// Stand-in for the ad network SDK: no ads are loaded or shown, and nothing is sent anywhere.
// Banners stay empty and hidden, and an interstitial step just runs what comes after it.
package com.solneria.paraninewsongs;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static void showInterstitial(Activity activity, Runnable then) {
        if (then != null)
            then.run();
    }

    public static void resume() {
    }
}
