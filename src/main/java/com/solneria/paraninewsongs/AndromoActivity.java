package com.solneria.paraninewsongs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: it sets the screen's layout through the setContentView() hook, gives it
 * its toolbar with Up navigation to the launcher, and calls the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The theme family the app is built with. */
    static final String APP_THEME = "material";

    /**
     * Tells whether a screen's parent can be reached under a theme.
     */
    public static class ActivityThemeChecker {
        public boolean isReachable(Activity activity, String themeName) {
            return APP_THEME.equals(themeName);
        }
    }

    /** Sets the screen's layout; called by onCreate before anything else looks up a view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** -1 means no colour was found, and the screen keeps its own. */
    protected void onToolbarSwatchReady(int color, int titleColor) {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The screens the launcher lists. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Runs once the screen is shown, so ads load after the content. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No artwork gives a swatch here, so the screens keep the toolbar theme's colours.
        onToolbarSwatchReady(-1, -1);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(AppUtils.getThemeColor(this));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Called by the screens after they inflate their menu; show tells whether it is shown. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean show) {
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A screen the launcher lists goes back to the launcher; a detail screen to its list.
            if (!isDetailActivity() &&
                    Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                startActivity(new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
