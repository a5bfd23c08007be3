package com.solneria.paraninewsongs;

import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode screen of a podcast screen that the first commit holds without one: it shows the
 * item at TRACK_INDEX of the playlist its podcast screen handed over (title, "x of y", date and
 * description). Each such screen names its playlist and its title.
 */
public abstract class EpisodeActivity extends AndromoActivity {

    /** The playlist the podcast screen handed over before opening this one. */
    protected abstract Playlist getPlaylist();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Playlist playlist = getPlaylist();
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_text)).setText(item.title);
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, index + 1, playlist.size()));
        Date date = DateParser.parse(item.date);
        ((TextView) findViewById(R.id.date_text)).setText(date == null ? item.date : DateUtils.getRelativeTimeSpanString(date.getTime(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        ((TextView) findViewById(R.id.description_text)).setText(
                item.description != null ? item.description : getString(R.string.no_description));
    }
}
