/*
 * Shows a podcast's episode list and drives its playback and downloads through a bound
 * AudioService and AudioCacheService. The Playlist comes from one of two sources. Either it is a
 * saved JSON file or an expansion run by the Podcast30754_PlaylistManager service, which answers
 * by local broadcast and hands the result over through a shared static slot, or it is built
 * directly from resource arrays. onStart binds both services and registers four receivers, and
 * onStop undoes all of it, so those fields are only live in between. User actions mostly become
 * intents to the services, and CacheSyncTask reconciles cache entries with stored files and
 * playback state.
 */
package com.solneria.paraninewsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Acts as the click listener for the player buttons through onClick, and as the adapter's
 * episode-click and context-menu callback. One instance serves all three roles for the list it
 * creates in setupAdapter.
 */
public class Podcast30754 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ActivityThemeChecker parentChecker = new AndromoActivity.ActivityThemeChecker();

    /**
     * -1 means not yet resolved. onCreate fills it once from AppUtils.getThemeColor, and both
     * share actions pass it to AppUtils.getAppName for their fallback text.
     */
    int appTheme = -1;

    /**
     * Wraps buildPlayIntent in a service PendingIntent that serves as a download's autoplay
     * target. Android treats PendingIntents with the same request code and an equal intent as one,
     * and flag 0 keeps the first one's extras. Callers therefore pass a fresh RequestCodes.next()
     * value so each track index stays separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService. It carries the track index, the player type value 2
     * used throughout this class, the playlist id when a playlist is given, the manager's action
     * prefix, and the title unless it is null or empty. It also carries a PendingIntent that, when
     * sent, starts the playlist manager's load of Podcast30754_playlist.json.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast30754_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.solneria.paraninewsongs.extra.TITLE", title);
        }
        Intent loadIntent = Podcast30754_PlaylistManager.buildLoadIntent(context, "Podcast30754_playlist.json");
        // The nested PendingIntent takes its own request code, so it does not collide with the
        // outer one or with earlier loads.
        intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for an item. With a title it is "title (album, artist, date) uri":
     * each bracket part appears only when non-empty, and the date is parsed by DateParser and
     * reformatted with an abbreviated month. Without a title it is just the URI. Example: title
     * "Ep 1", artist "Ann", no album or date, uri "e1.mp3" gives "Ep 1 (Ann) e1.mp3". A null item,
     * or one with neither title nor URI, yields an empty string that is still passed to the
     * listening_to format.
     */
    private String describeItem(AudioItem audioItem) {
        String displayString = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                displayString = itemTitle;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is opened only when at least one of album, artist or date is
                // present, so a title-only item gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    displayString = displayString + " (";
                    // Album leads, with artist and date following after commas. Without an album
                    // the artist leads, and a date on its own is written without a leading comma.
                    if (hasAlbum) {
                        displayString = displayString + album;
                        if (hasArtist) {
                            displayString = displayString + ", " + artist;
                        }
                        if (hasYear) {
                            java.util.Date date = DateParser.parse(year);
                            displayString = displayString + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        displayString = displayString + artist;
                        if (hasYear) {
                            java.util.Date date = DateParser.parse(year);
                            displayString = displayString + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        java.util.Date date = DateParser.parse(year);
                        displayString = displayString + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
                    displayString = displayString + ")";
                }
                if (displayString.length() > 0) {
                    displayString = displayString + " ";
                }
                displayString = displayString + audioItem.uri;
            } else {
                // Untitled items fall back to the URI alone; if that is also empty, the display
                // string stays empty.
                String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    displayString = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, displayString);
    }

    /**
     * Entry point for setting an item as ringtone, notification or alarm once WRITE_SETTINGS is
     * known to be granted. It stores the kind and index first, so the permission callbacks can
     * resume the same request. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks
     * directly, using the kind (1 to 3) as the request code, and returns;
     * onRequestPermissionsResult then finishes the job. With the permission it calls setAsRingtone
     * and clears the pending pair.
     */
    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the menu kind, which
                                // onRequestPermissionsResult switches on to pick the
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Podcast30754.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancelling, or any other button, drops the pending request so no
                                // later permission or settings result acts on it.
                                pendingRingtoneType = -1;
                                pendingItemIndex    = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex    = -1;
                    }
                });
            } else {
                // No rationale is needed here, so the permission is requested straight away, again
                // with the kind as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }
        // The request kind (1, 2, 3) maps to the ringtone type passed to the service.
        switch (ringtoneType) {
            case MENU_SET_AS_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_SET_AS_NOTIFICATION:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_SET_AS_ALARM:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reached only when the permission is held. Clearing here also covers an unknown kind,
        // which matches no case and sets nothing.
        pendingRingtoneType = -1;
        pendingItemIndex    = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Podcast30754_playlist.json, passing
     * maxAgeMillis as MAX_AGE_MILLISECS. The answer arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expandPlaylist) or ERROR. onCreate
     * passes 0 or 86,400,000 ms (24 hours); onRestart always passes 24 hours.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.action.LOAD", null, this, Podcast30754_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30754_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml, the last URL whose live-stream
     * fetch reported status -1 or -3. onPrepareDialog uses it to skip refetching a URL that just
     * failed; a null URL counts as not new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Final step of every track-info fetch, called from the fetch listeners or directly. It clears
     * the task and pending item at once, so a later save or cancel sees no fetch in progress. It
     * then posts the UI work to the handler, which runs on the thread that created the activity.
     * There it removes the progress dialog, fills the trackInfo fields and shows
     * DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields.
     */
    private void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask        = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // DownloadResult.empty() is compared by reference, so passing that exact
                    // object, like passing a null result, selects the title-only branch with no
                    // listener stats.
                    if (result != null && result != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // The stream's song title, when present, follows the item title after a
                        // blank line: "Live" and "Song A" give "Live", newline, newline, "Song A".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + newline + newline + result.getSongTitle() : audioItem.title;
                        // Builds five lines from string resources: online or offline (status 0
                        // means offline), current and unique listeners, peak, maximum, and
                        // bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every fetch, so onPrepareDialog hides
                    // their dialog sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts at the top; onSaveInstanceState overwrites this with
                    // the live scroll position while the dialog shows.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: the bound service, the playlist object, and the
     * preferences file named after SoundBoardActivity. getSavedRepeatMode reads it back from that
     * file by enum name when a playlist is loaded or expanded. A null or empty message shows no
     * toast, which is how the options menu calls it. One Toast instance is kept and only its text
     * is replaced, so repeated taps update the visible toast instead of queueing new ones.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the mode is stored before any later load reads
                // it.
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant. The
     * cancel listener covers back presses and outside taps, so every way out of the dialog reaches
     * one of the two listeners.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * Shows a status line, such as an error from the audio service. The text is kept in statusText
     * so onSaveInstanceState can restore it. The view is looked up lazily and cached; playTrack
     * and onStop reset the cache, so the next call looks it up again.
     */
    private void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Used when Settings.System.canWrite reports false. After the rationale, OK opens the system
     * WRITE_SETTINGS screen for this package. The result returns to onActivityResult as
     * REQUEST_WRITE_SETTINGS, which re-checks the permission and resumes through
     * setRingtoneWithPermission with the stored kind and index.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex    = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.solneria.paraninewsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex    = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex    = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the service's current track if it plays the same source.
    private void syncServicePlaylist(Playlist combinedPlaylist) {
        if (audioService != null && combinedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(combinedPlaylist)) {
                        // When the service holds some other playlist, it is left alone and the new
                        // list is not pushed to it.
                        return;
                    }
                    // Starts from the service's own index and replaces it only when it is -1 or
                    // its item differs from the one the service reports playing. The replacement
                    // is the playing item's position in the new list, found by item first and by
                    // URI second. Example: the service index is -1 and the playing item "e3.mp3"
                    // sits at position 4 of the new list, so the new list's current index becomes
                    // 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            index = combinedPlaylist.indexOf(nowPlayingItem);
                            if (index == -1) {
                                index = combinedPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index untouched.
                    if (combinedPlaylist.isValidIndex(index)) {
                        combinedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so the rows
                // show the real state after the swap.
                combinedPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(combinedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Starts playback of one row. The playlist cursor always moves, but playback starts only when
     * the adapter yields an item and audioService is set. Autoplay requests that arrive before
     * that are kept in autoPlayTrack and replayed by onServiceConnected. The service gets this
     * playlist, then a play intent with the index. When the cache service reports a value of 0 or
     * more for the URI, that value goes along as SEEK_TO. A bind is started with the same intent
     * if none is in place.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                int seekPosition = cacheService.getCachedSize(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Forces showTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, 1);
            }
        }
    }

    /**
     * Sends one playlist item to SetRingtoneService as the given RingtoneManager type. Each failed
     * check shows a long toast and stops: external storage not mounted, no playlist, an invalid
     * index or null item, a live stream, or a plain ringtone on a device that reports no phone.
     * The service gets the item, the playlist's folder and the type, and its outcome comes back to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        android.widget.Toast.makeText(Podcast30754.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasTelephony treats a missing TelephonyManager as a phone, so only a device
                    // reporting PHONE_TYPE_NONE is refused. The refusal applies only to
                    // TYPE_RINGTONE; notification and alarm sounds pass.
                    if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(Podcast30754.this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    android.widget.Toast.makeText(Podcast30754.this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(Podcast30754.this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(Podcast30754.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for toasts about a RingtoneManager type. Any value other than the ringtone,
     * notification and alarm types throws IllegalArgumentException, so callers pass only those
     * three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameStringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameStringId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameStringId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                typeNameStringId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameStringId);
    }

    /**
     * Always returns "podcast_event": the lower-cased literal plus a suffix.
     */
    private static String buildEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A shell playlist
     * is built first with the asset path, manual expand mode, the current shuffle mode, repeat OFF
     * and the episode item class. It is stored in the manager's shared slot before the EXPAND
     * request starts, and the request also asks the manager to save afterwards. The refresh
     * spinner starts here and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast30754_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast30754/podcast_playlist_37";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF here, but the receiver replaces it with the saved mode once the
        // expanded list arrives.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.solneria.paraninewsongs.Podcast30754_Episode";
        Podcast30754_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast30754_track_files);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast30754_track_titles);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast30754_track_descriptions);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast30754_track_types);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30754_playlist.json");
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call and otherwise swaps its playlist and cache source
     * in place, then restores the saved scroll row. Once both a playlist and a service exist, a
     * pending autoplay index is played when the service is stopped, or paused on a different
     * playlist. Because && binds tighter than ||, a service paused on this playlist is not
     * interrupted. Example: autoPlayTrack 2 with the service paused here plays nothing, yet
     * autoPlayTrack still becomes -1.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity fills the first three constructor arguments, since it implements both
            // adapter listener interfaces. The cache service passed here may still be null.
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast30754));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache service is not passed on, so an adapter that already holds one
                // keeps it until the disconnect callback clears it.
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request, track 0 is played only when a refresh is pending;
                // otherwise nothing changes and refreshPending is left as it is.
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /** The mode setRepeatMode stored last under REPEAT_MODE, or OFF when none is stored. */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // RepeatMode.valueOf throws IllegalArgumentException if the stored name is not one of the
        // enum's constants.
        String name = getSharedPreferences("com.solneria.paraninewsongs.SoundBoardActivity", Context.MODE_PRIVATE).getString(PREF_REPEAT_MODE, null);
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Picks the shuffle mode by precedence: the current playlist's, else the bound service's, else
     * SEQUENTIAL. expandPlaylist and the load receivers call it before replacing playlist, so the
     * old list's choice carries over to the new one.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row that saveListState stored under "listIndex" in this activity's private
     * preferences, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Persists the first completely visible row and, when there is a playlist, its state name and
     * current index. A result of -1 from the layout manager, meaning no row is fully visible, is
     * stored as 0. Runs from onPause and before a refresh, so restoreListPosition can scroll back
     * after the adapter is rebuilt.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playlist.state must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's playlist is the one the service holds. The audio receiver and
     * the prev and next buttons act on the service only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as already
     * permitted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony, so only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner by expanding the refresh item's action view. refreshAnimating therefore
     * means "start once the menu exists": it is true only when the item was not yet set.
     * onCreateOptionsMenu checks it and calls back here. The flag is also saved across recreation.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created.
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Collapses the spinner if the item exists and clears the pending flag either way, so a menu
     * built later does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the current playlist in the manager's shared slot, then asks the manager to SAVE it
     * to the same JSON file that loads read. The manager reports PLAYLIST_SAVED. The slot is
     * filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.action.SAVE", null, this, Podcast30754_PlaylistManager.class);
        intent.putExtra("com.solneria.paraninewsongs.PlaylistManager.extra.FILENAME", "Podcast30754_playlist.json");
        Podcast30754_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so a non-null value does not mean
     * the service is still bound; serviceBound and serviceBinding track the binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Ids for the two managed dialogs: the track-info view, and the progress dialog shown while
     * info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3, which are used as
     * permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Context-menu group ids; each menu item's id is its row position. The three MENU_SET_AS
     * values also serve as permission request codes.
     */
    private static final int MENU_SET_AS_RINGTONE = 1;
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND_TRACK = 18;
    private static final int MENU_DELETE = 19;
    /**
     * Key in the SoundBoardActivity preferences file that holds a RepeatMode name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_STARTPROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Used both as a launch-intent extra and as a bundle key, so an autoplay request survives
     * recreation before the service connects.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Cache service reference set by cacheServiceConnection. onStop sets it to null after
     * unbinding; the disconnect callback only detaches it from the adapter.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound and cacheBinding stop onStart from binding a second time and tell onStop whether
     * an unbind is due.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All four receivers are registered on this in-process broadcast manager, not with the system.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Each place that starts a sync cancels the previous task first, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Static, so shared by all instances; it gates the download items in populateContextMenu.
     */
    private static boolean cacheOptionsEnabled;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track-info dialog so they survive recreation.
     * showTrackInfo sets them and onPrepareDialog renders them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the fetch has not finished. It is saved
     * across recreation, and onCreate then treats the dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel and by onDestroy,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last failed live-stream info fetch. It is volatile, so a write made on another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe an expandable playlist. It decides the manager round
     * trip in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next setupAdapter or service connection starts track 0, and both clear the
     * flag after acting on it.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * See startRefreshAnimation: true means the spinner is waiting for the menu.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;
    private String statusText;
    /**
     * True while the track-info dialog is meant to show; the dialog's OK and cancel clear it.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    private CacheSource pendingTrackTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * A ringtone request waiting on a permission; -1 in both fields means none.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex    = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView trackTitleView;
    private Toast toast                   = null;
    private int savedX                    = -536870913;
    private int savedY                    = -536870913;
    private boolean serviceBound          = false;
    private boolean serviceBinding        = false;
    /**
     * Each flag gates its set-as context action; while a flag is false, that action does nothing.
     */
    private boolean ringtonePermitted     = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted        = false;
    /**
     * shareEnabled adds and allows the share context item; showShareAction keeps the share options
     * item in the toolbar.
     */
    private boolean shareEnabled          = false;
    private boolean showShareAction       = false;
    private int toolbarColor;
    private boolean blinkVisible          = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it.
     */
    private final Handler handler          = new Handler();
    private int lastRotation              = -1;

    /**
     * Row to start once the service is bound, taken from the launch intent or from saved state; -1
     * means none. Consumed by setupAdapter or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service's playlist decides what happens. An empty or missing one receives
     * this screen's playlist, and the same playlist makes this screen adopt the service's
     * instance; any other playlist is left in the service. A fresh cache sync then starts, and a
     * pending autoplay or refresh is played. Finally the options menu is rebuilt so
     * goto_current_track matches the new state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object means later changes to playlist fields, such
                    // as the shuffle mode, act on what the service plays.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (cacheSyncTask != null) {
                    cacheSyncTask.cancel(true);
                }
                cacheSyncTask = new Podcast30754.CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                // An autoplay request wins over a pending refresh; both are cleared once used.
                if (autoPlayTrack    >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack    = -1;
                    refreshPending   = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        // Only the bound flag drops; audioService keeps its old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound   = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared audio_cache.dat and is given this
     * screen's own cache file name for mergeAndDeleteCache. If the audio service plays this
     * playlist, it is marked active again. The adapter then gets the cache source for its rows,
     * and a fresh sync starts.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Podcast30754_cache.dat");
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new Podcast30754.CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        // The adapter loses its cache source, so rows stop reading from a service that is gone.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound       = false;
            pendingTrackTask = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource((CacheSource) null);
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible.
     */
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int status = blinkVisible ? android.view.View.VISIBLE : android.view.View.INVISIBLE;
                currentTimeView.setVisibility(status);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service's position. It reposts itself every
     * 1000 ms while the service is playing, so it stops on its own when playback stops. A position
     * of -1 is written to the seek bar as is, and the label then shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(com.solneria.paraninewsongs.TimeFormatter.formatTime(seekPosition));
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Listens to AudioService broadcasts and ignores all of them unless the service holds this
     * screen's playlist. State changes redraw every row, position changes move the seek bar and
     * time label, and an error message replaces the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
                intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(com.solneria.paraninewsongs.TimeFormatter.formatTime(seekPosition));
                    }
                }
            } else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Listens to cache service broadcasts. Status changes redraw the rows, and a deleted file
     * triggers a toast only when its URI belongs to this playlist. A load of either cache file
     * restarts the sync and redraws, and errors show a toast when the message is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        android.widget.Toast.makeText(Podcast30754.this, R.string.downloaded_file_deleted, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
                // Only the shared file and this screen's own file matter; loads of any other cache
                // file are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30754_cache.dat"))) {
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new Podcast30754.CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    android.widget.Toast.makeText(Podcast30754.this, errorMessage, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Registered in onStart for the two results that SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.solneria.paraninewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both take the manager's shared
     * playlist, apply the saved repeat mode and current shuffle mode, reconcile it with the
     * service and rebuild the adapter. LOADED also saves it, and EXPANDED stops the spinner.
     * NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the new list goes to the service only if
                // the service has no playlist or holds the one this screen showed until now.
                boolean playNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Called while playlist still points at the old list, so its shuffle choice
                // carries over.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30754_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // A loaded list is saved back through savePlaylist. An expanded one is not,
                    // since its EXPAND request already asked the manager to save.
                    savePlaylist();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Podcast30754_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (playNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.solneria.paraninewsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of that enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast30754_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Opens the episode screen for a tapped row; negative positions are ignored. The intent
     * carries only TRACK_INDEX, and the playlist travels through the manager's shared slot. The
     * intent is handed to AdManager.showInterstitial inside an AdLoadAction rather than started
     * here.
     */
    @Override
    public void onEpisodeClick(int pos) {
        if (pos >= 0) {
            Intent intent = new Intent(this, Podcast30754_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            Podcast30754_PlaylistManager.setSharedPlaylist(playlist);
            AdManager.showInterstitial(this, new AdLoadAction(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one row, with the action as group id and the row position as
     * item id, matching onContextItemSelected. With a cache service, remote items that are not
     * local files and have no cache entry get download, cancel and stream choices based on cache
     * state. Other items get play, pause, stop, rewind and delete based on playback state. Without
     * a cache service, only share can appear.
     */
    @Override
    public void populateContextMenu(ContextMenu contextMenu, int pos) {
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (cacheService != null) {
                    // First branch: a remote URI not yet in the cache, so the download and
                    // streaming choices apply.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.hasCacheEntry(audioItem.uri)) {
                        if (cacheOptionsEnabled) {
                            String fileUri = audioItem.uri;
                            boolean downloadEnabled = false;
                            if (cacheService != null) {
                                CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUri);
                                // Download is offered only when the item is not queued,
                                // downloading, downloaded or playing; download-and-play is also
                                // hidden while it streams.
                                if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                                        && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                                    downloadEnabled = true;
                                }
                            }
                            if (downloadEnabled == true) {
                                if (cacheService.getItemStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                    contextMenu.add(MENU_DOWNLOAD_AND_PLAY, pos, 0, R.string.audio_context_menu_download_and_play);
                                }
                                contextMenu.add(MENU_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
                            }
                        }
                        String fileUri = audioItem.uri;
                        if (cacheService != null && cacheService.getItemStatus(fileUri) == CacheItem.CacheState.DOWNLOADING) {
                            contextMenu.add(MENU_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
                        }
                        String fileUri1 = audioItem.uri;
                        boolean streamEnabled = false;
                        if (cacheService != null) {
                            CacheItem.CacheState cacheState = cacheService.getItemStatus(fileUri1);
                            // Stream is offered when the item is not already streaming,
                            // downloading, downloaded or playing.
                            if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                                streamEnabled = true;
                            }
                        }
                        if (streamEnabled == true) {
                            contextMenu.add(MENU_STREAM, pos, 0, R.string.audio_context_menu_stream);
                        }
                        boolean isCurrent = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
                                isCurrent = true;
                            }
                        }
                        // isCurrent is true only with a bound service whose playlist is this one
                        // and whose current index is this row, so the service calls here always
                        // have a target.
                        if (isCurrent == true && audioService.isPlaying()) {
                            contextMenu.add(MENU_PAUSE, pos, 0, R.string.audio_context_menu_pause);
                        }
                        // For the current row, stop needs playing or paused, and rewind needs a
                        // position above 0. Any other row gets rewind when the cache service
                        // reports a value above 0 for it.
                        if (isCurrent == true && (audioService.isPlaying() || audioService.isPaused())) {
                            contextMenu.add(MENU_STOP, pos, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getPosition() > 0) {
                                contextMenu.add(MENU_REWIND_TRACK, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (cacheService.getCachedSize(audioItem.uri) > 0) {
                                contextMenu.add(MENU_REWIND_TRACK, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    } else {
                        // Second branch: local files, already cached items, or a null item. Here
                        // the choices follow the playlist's own playback state.
                        boolean isCurrent = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
                                isCurrent = true;
                            }
                        }
                        AudioService.PlaybackState status = playlist.state;
                        // Play is left out only for the current row while it is Playing.
                        if (isCurrent == true && status == AudioService.PlaybackState.Playing) {
                        } else {
                            contextMenu.add(MENU_PLAY, pos, 0, R.string.audio_context_menu_play);
                        }
                        if (isCurrent == true) {
                            // Pause needs Playing or Preparing; stop needs any state except
                            // Stopped.
                            if (status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing) {
                                contextMenu.add(MENU_PAUSE, pos, 0, R.string.audio_context_menu_pause);
                            }
                            if (status != AudioService.PlaybackState.Stopped) {
                                contextMenu.add(MENU_STOP, pos, 0, R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getPosition() > 0) {
                                contextMenu.add(MENU_REWIND_TRACK, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        } else {
                            if (audioItem != null && cacheService.getCachedSize(audioItem.uri) > 0) {
                                contextMenu.add(MENU_REWIND_TRACK, pos, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        // Delete appears only when the cache holds an entry for the URI.
                        if (audioItem != null) {
                            if (cacheService.hasCacheEntry(audioItem.uri)) {
                                contextMenu.add(MENU_DELETE, pos, 0, R.string.audio_context_menu_delete);
                            }
                        }
                    }
                }
                if (shareEnabled) {
                    contextMenu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Only the write-settings screen is handled here. If the permission is now held and a request
     * is pending, it resumes through setRingtoneWithPermission, which may still ask for storage
     * permission; otherwise the pending request is dropped. Every result is also passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex    = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop send the matching service action. Prev and
     * next go to the service only when it plays this playlist; otherwise they just move this
     * playlist's cursor and redraw. Shuffle toggles the playlist's mode with a toast. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through setRepeatMode, which also saves
     * it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Podcast30754.this, audioService.getClass());
                    // Without a playlist, the service is told to play index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    com.solneria.paraninewsongs.Analytics.logEvent("Podcast", "Play", "Podcast30754");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30754.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Podcast30754.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast30754.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Podcast30754.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The current mode comes from getShuffleMode, so with no playlist it reflects the
                // service's mode. The new value is stored only when a playlist exists.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String statusMessage;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    statusMessage = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    statusMessage = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                }
                Toast.makeText(this, statusMessage, Toast.LENGTH_SHORT).show();
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String statusMessage;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        statusMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        statusMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        statusMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, statusMessage);
                        break;
                }
            }
        }
    }

    /**
     * Dispatches a context action: the item id is the row position and the group id is the action,
     * as populateContextMenu sets them. A position of -1 or an unknown group goes to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        if (pos != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case MENU_SET_AS_RINGTONE:
                    // Set-as actions check three things in turn: the per-type flag, then
                    // write-settings permission (requesting the settings screen if it is missing),
                    // then storage permission inside setRingtoneWithPermission.
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_AS_RINGTONE, pos);
                        } else {
                            requestWriteSettingsThenSet(MENU_SET_AS_RINGTONE, pos);
                        }
                    }
                    break;
                case MENU_SET_AS_NOTIFICATION:
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_AS_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsThenSet(MENU_SET_AS_NOTIFICATION, pos);
                        }
                    }
                    break;
                case MENU_SET_AS_ALARM:
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(MENU_SET_AS_ALARM, pos);
                        } else {
                            requestWriteSettingsThenSet(MENU_SET_AS_ALARM, pos);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                // An empty description falls back to "listening to" with the app
                                // name.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                            }
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stream and play both go through playTrack; they differ only in which label the
                // menu showed.
                case MENU_STREAM:
                case MENU_PLAY:
                    playTrack(pos);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    com.solneria.paraninewsongs.Analytics.logEvent("Podcast", "Play", "Podcast30754");
                    break;
                case MENU_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only on the service's current row of this playlist;
                        // any other row is ignored.
                        boolean isCurrent = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
                                isCurrent = true;
                            }
                        }
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Podcast30754.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(pos)) {
                                isCurrent = true;
                            }
                        }
                        if (isCurrent) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, Podcast30754.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_REWIND_TRACK:
                    // Rewind on the service's current row seeks playback to 0 and resets the
                    // stored progress. On any other row it only resets the cache progress, which
                    // needs a bound cache service. Rows redraw only if something was reset.
                    if (audioService != null) {
                        RecyclerView.Adapter adapter;
                        boolean wasUpdated = false;
                        if (playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrent == true && playlist.isCurrentIndex(pos)) {
                            } else {
                                isCurrent = false;
                            }
                            if (isCurrent == true) {
                                audioService.playerType = 2;
                                audioService.setActive(true);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(pos), 0);
                                }
                                wasUpdated = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(pos), 0);
                                wasUpdated = true;
                            }
                            if (wasUpdated) {
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackInfoItem; showDialog then runs
                            // onPrepareDialog for the progress dialog, which starts the fetch.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each download gets a new request code, so its autoplay PendingIntent
                            // is not merged with one made for another track.
                            int nextRequestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(this, playlist, pos, audioItem.title, nextRequestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(serviceIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                                com.solneria.paraninewsongs.Analytics.logEvent("Podcast", "Play", "Podcast30754");
                            } else {
                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // A plain download without autoplay, sent through the bound
                                // service or through a DOWNLOAD intent with AUTOPLAY false.
                                cacheService.downloadFile(audioItem.uri, false);
                            } else {
                                Intent serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling needs a bound cache service; without one, the action does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(pos);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound service or a DELETE intent; the
                                // cache receiver's DELETED handler shows the toast.
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores the track-info and refresh state, then picks how to get the
     * playlist. If the playlist manager is idle, an expandable playlist is requested from the
     * saved file, while a plain one is built from resources at once. If the manager is busy, its
     * running job is left to finish, and the spinner restarts when it is expanding. Autoplay comes
     * from saved state, or from the intent on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showTrackInfo = false;
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        int resId = R.string.Podcast30754_activity_title;
        setToolbarTitle(resId);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTheme == -1) {
            appTheme = AppUtils.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            // A saved pending fetch also counts as showing, for the max-age choice below.
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoShowing = showTrackInfo;
            lastBadHtml    = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(KEY_STARTPROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
            autoPlayTrack = savedInstanceState.getInt(EXTRA_AUTOPLAY_TRACK, -1);
        }
        // A recreated screen keeps its own autoplay request instead of the intent's.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // With refreshPending false, setupAdapter and onServiceConnected start playback only for
        // an autoplay request.
        refreshPending = false;
        if (!Podcast30754_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30754_track_types, R.array.Podcast30754_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when a track-info dialog is showing or being fetched, and 24 hours
                // (86,400,000 ms) otherwise. The value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = !trackInfoShowing && !showTrackInfo ? 86400000L : 0L;
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlist: built synchronously from the four resource arrays with
                // manual expand mode, the current shuffle mode and repeat OFF, then shown at once
                // without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast30754/podcast_playlist_37";
                int i = R.array.Podcast30754_track_descriptions;
                int j = R.array.Podcast30754_track_files;
                int k = R.array.Podcast30754_track_titles;
                int l = R.array.Podcast30754_track_types;
                // Passes the files, titles, descriptions and types arrays, in that order.
                expander = expander.withResources(this, j, k, i, l);
                Playlist.ExpandMode mode = Playlist.ExpandMode.MANUAL;
                expander.expandMode = mode;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expander.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                String playItemClassName = "com.solneria.paraninewsongs.Podcast30754_Episode";
                expander.itemClassName = playItemClassName;
                Playlist newPlaylist = expander.build();
                playlist = newPlaylist;
                setupAdapter();
            }
        } else {
            // Only a fresh start recomputes these; a recreated screen keeps its restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast30754_track_types, R.array.Podcast30754_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast30754_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. Track info inflates a view that is kept in trackInfoView
     * for onPrepareDialog and onSaveInstanceState, and its OK and cancel clear trackInfoShowing.
     * The progress dialog is indeterminate. Cancelling it cancels the fetch and removes the
     * dialog, but only when a fetch task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and trims it. The share item is shown as an action with its icon
     * only when showShareAction is set, and the refresh item is kept only when needRefresh is set.
     * A spinner that was requested before the menu existed starts now that refreshMenuItem is
     * found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            shareItem = null;
            menu.removeItem(R.id.share);
        }
        if (needRefresh != false) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating == true) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean handled = true;
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, drops the pending item and releases the service reference before
     * the superclass tears the screen down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items. Shuffle and repeat items apply only with a playlist; otherwise the
     * superclass gets them, and repeat uses setRepeatMode with no toast. goto_current_track opens
     * the episode screen for the service's current row of this playlist, or shows a toast. Refresh
     * saves the scroll row and re-expands, share builds a text message, and stop sends the
     * service's stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                if (playlist != null) {
                    playlist.shuffleMode = shuffleMode;
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_off:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    String statusMessage = null;
                    setRepeatMode(repeatMode, statusMessage);
                } else {
                    result = super.onOptionsItemSelected(menuItem);
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    // The episode screen opens only when the service holds this playlist and it
                    // has a current index; otherwise the no_current_track toast follows.
                    boolean onNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackPos = playlist.getCurrentIndex();
                    if (onNewPlaylist) {
                        if (trackPos != -1) {
                            intent = new Intent(Podcast30754.this, Podcast30754_Episode.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("TRACK_INDEX", trackPos);
                            Podcast30754_PlaylistManager.setSharedPlaylist(playlist);
                            startActivity(intent);
                            // Leaves the switch, skipping the toast below.
                            break;
                        }
                    }
                }
                android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                com.solneria.paraninewsongs.Analytics.logEvent("Podcast", "Refresh", "Podcast30754");
                break;
            case R.id.share:
                // With an active service, the message is its now-playing text, unless that is
                // empty or equal to no_track, followed by the current item's URI. Otherwise it
                // describes this playlist's current item. Example: text "Song A" and URI "a.mp3"
                // give listening_to("Song A") plus " a.mp3". An empty message falls back to the
                // app name.
                String message = "";
                String trackDescription;
                if (audioService != null && audioService.isActive()) {
                    trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null) {
                        if (trackDescription.length() > 0) {
                            String currentTrackString = getString(R.string.no_track);
                            if (!trackDescription.equals(currentTrackString)) {
                                message = getString(R.string.listening_to, trackDescription);
                            }
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        trackDescription = currentItem.uri;
                        message = message + trackDescription;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    trackDescription = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                } else {
                    trackDescription = message;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Podcast30754.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    /**
     * Saves the scroll row, state and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For track info, each section's heading,
     * separator and text are shown only when its text is non-empty and hidden otherwise, and the
     * description's scroll position is restored. For the progress dialog, it starts the right
     * fetch for pendingTrackInfoItem. Every path, success or failure, ends in showTrackInfo or in
     * a posted toast that removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Skipped when the dialog is not meant to show, so the view keeps whatever it last
            // displayed.
            if (trackInfoShowing) {
                TextView titleTextView;
                View heading;
                View separator;
                TextView textView;
                if (trackInfoView != null) {
                    titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text just set has been
                                // applied, restoring the saved offset instead of the top.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                // Non-live items: a network item is read by StreamInfoTask from its URI, and a
                // packaged asset is read by AssetInfoTask from an opened file descriptor.
                if (!audioItem.type.isLiveStream()) {
                    pendingTrackInfoItem = audioItem;
                    if (!audioItem.isAsset()) {
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onFileInfoLoaded(final DownloadResult data) {
                                showTrackInfo(audioItem, data);
                            }

                            @Override
                            public void onFileInfoLoadError(java.io.IOException e) {
                                showTrackInfo(audioItem, null);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        final AssetInfoTask task = new AssetInfoTask(new StreamInfoTask.Listener() {
                            public void onFileInfoLoaded(final DownloadResult data) {
                                showTrackInfo(audioItem, data);
                            }

                            public void onFileInfoLoadError(java.io.IOException e) {
                                showTrackInfo(audioItem, null);
                            }
                        });
                        trackInfoTask = task;
                        try {
                            String path;
                            String filename = audioItem.uri;
                            String directory = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI: folder "pods"
                            // and URI "ep1.mp3" give "pods/ep1.mp3". A null or empty folder leaves
                            // just "ep1.mp3".
                            if (directory != null && !"".equals(directory)) {
                                path = directory + "/" + filename;
                            } else {
                                path = filename;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor assetFd = assets.openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (java.io.IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String message = getString(R.string.unable_to_get_track_info) + System.getProperty("line.separator") + audioItem.uri;
                                        android.widget.Toast.makeText(Podcast30754.this, message, android.widget.Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // Live streams: a URL that did not fail last time is fetched by a Downloader.
                    // A URL that did fail is shown at once with the empty result, skipping the
                    // network.
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Downloader downloader = new Downloader(new Downloader.DownloadListener() {
                            public void onResult(final DownloadResult data) {
                                showTrackInfo(audioItem, data);
                            }

                            public void onStatus(String requestedUrl, int code) {
                                // Codes -1 and -3 record this URL as bad, so the next request for
                                // it takes the empty-result path. Any status still ends the fetch
                                // with no stats.
                                if (code == -3 || code == -1) lastBadHtml = requestedUrl;
                                showTrackInfo(audioItem, null);
                            }
                        });
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the dialog is closed with a
                // toast.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String message = getString(R.string.unable_to_get_track_info);
                        android.widget.Toast.makeText(Podcast30754.this, message, android.widget.Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and it has a current
     * index, the same test the item's handler uses. The invalidate calls after connecting and
     * loading refresh it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean onNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackPos = playlist.getCurrentIndex();
                if (onNewPlaylist && trackPos != -1) {
                    visible = true;
                }
            }
            gotoCurrentMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request started by setRingtoneWithPermission, whose request
     * codes are the set-as kinds 1 to 3. A grant sets the pending item as the matching
     * RingtoneManager type. A denial, or an empty result array from an interrupted request, does
     * nothing. The pending pair is cleared for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case MENU_SET_AS_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex    = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's last status
     * decides the refresh. EXPANDED expands again, SAVED loads the file with a 24-hour max age,
     * and any other status does nothing. Ads resume only in this expandable case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Podcast30754_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state. The pending fetch item is saved only when set. The dialog's
     * scroll offset is saved only while the dialog shows and its scroll view exists; otherwise
     * onCreate falls back to 0. Autoplay and the status line are saved too, so a pending request
     * survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, trackInfoShowing);
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_STARTPROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putInt(EXTRA_AUTOPLAY_TRACK, autoPlayTrack);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with its START action, and starts then binds the cache service,
     * unless each is already bound or binding. Because the cache service is started as well as
     * bound, it keeps running after onStop unbinds it. An already-bound cache service is just
     * pointed at the cache files again. Each receiver is created and registered only if its field
     * is null, and onStop nulls them, so each start registers one of each.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
            int flags = 1;
            bindService(intent, audioServiceConnection, flags);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            ServiceConnection connection = this.cacheServiceConnection;
            int flags = 65;
            bindService(intent, connection, flags);
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDeleteCache("Podcast30754_cache.dat");
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast30754.AudioCacheServiceReceiver receiver = new Podcast30754.AudioCacheServiceReceiver();
            this.audioCacheReceiver = receiver;
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast30754.AudioServiceReceiver receiver = new Podcast30754.AudioServiceReceiver();
            this.audioServiceReceiver = receiver;
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.solneria.paraninewsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            SetRingtoneReceiver receiver = new SetRingtoneReceiver();
            this.ringtoneReceiver = receiver;
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.solneria.paraninewsongs.Podcast30754.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast30754.PlaylistManagerReceiver receiver = new Podcast30754.PlaylistManagerReceiver();
            this.playlistManagerReceiver = receiver;
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding, and the sync is cancelled. Both services are unbound and their flags reset, and
     * all four receivers are unregistered. Cached views are dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean needsSave = playlistExpandable;
        if (needsSave != false) {
            boolean isSaved = Podcast30754_PlaylistManager.isSavingOrExpanding(this);
            if (!isSaved) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound   = false;
            serviceBinding = false;
        }
        // The adapter stops reading cache state before the cache service goes away.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheSource((CacheSource) null);
        }
        // Runs before the cache unbind below, while cacheService still holds the reference that
        // this call is given.
        AudioCacheService.saveCacheIfChanged(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound   = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 is skipped, so toolbarColor keeps its previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles each playlist item's cache entry with the files on storage and with playback. It
     * snapshots the playlist and cache service at the start, checks for cancellation before each
     * item, and returns whether any entry changed. onPostExecute redraws the rows only for a
     * changed, uncancelled run. Without a bound audio service, only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        CacheSyncTask() {
        }
        @Override
        protected Boolean doInBackground(Object... args) {
            // Local copies keep the whole run on the objects present at its start, even if the
            // fields change meanwhile.
            final Playlist playlist = Podcast30754.this.playlist;
            final AudioCacheService cacheService = Podcast30754.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean sdcardMounted     = StorageUtils.isExternalStorageAvailable();
                boolean cacheAlbumEnabled = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean onNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlayingItem = null;
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() rather than the service's current item.
                    if (onNewPlaylist) {
                        nowPlayingItem = audioService.getCurrentItem();
                    } else {
                        nowPlayingItem = AudioItem.empty();
                    }
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem  = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri    = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(nowPlayingItem);
                            if (cacheService.isItemCached(fileUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                                // Pinned entries stay pinned only while storage is available and
                                // the named file exists; otherwise they are unpinned. Example:
                                // with storage unmounted, onSdCard stays false and the entry is
                                // unpinned.
                                if (cacheItem.pinned) {
                                    boolean onSdCard = false;
                                    if (sdcardMounted) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                                    onSdCard = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (onSdCard == false) {
                                        cacheService.setItemPinned(fileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    // An unpinned DOWNLOADED entry is pinned when its file exists
                                    // and reset to NONE when it does not. Either way, the run
                                    // counts as changed.
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean onSdCard = false;
                                        if (sdcardMounted) {
                                            if (cacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                                        onSdCard = file.exists();
                                                    }
                                                }
                                            }
                                        }
                                        if (onSdCard != false) {
                                            cacheService.setItemPinned(fileUri, true);
                                        } else {
                                            cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued remote, non-live items are downloaded again when
                                // downloads are allowed.
                                if (cacheAlbumEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            cacheService.downloadFile(audioItem.uri, false);
                                        }
                                    }
                                } else {
                                    // An item marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                        if (!onNewPlaylist || !isCurrent) {
                                            cacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // While the service plays, its current item gets STREAMING or PLAYING
                            // depending on isStreaming; while paused, it gets PAUSED. A stopped
                            // service leaves the item alone.
                            if (onNewPlaylist) {
                                if (isCurrent) {
                                    CacheItem.CacheState newState = null;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                            cacheService.setItemStatus(fileUri, newState);
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                            cacheService.setItemStatus(fileUri, newState);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                        cacheService.setItemStatus(fileUri, newState);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: the same pin and file checks run, without the queue and
                    // playback updates.
                    int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            if (cacheService.isItemCached(fileUri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(fileUri);
                                if (cacheItem.pinned) {
                                    boolean onSdCard = false;
                                    if (sdcardMounted) {
                                        if (cacheService != null) {
                                            if (cacheItem.fileName != null) {
                                                if (cacheItem.fileName.length() > 0) {
                                                    File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                                    onSdCard  = file.exists();
                                                }
                                            }
                                        }
                                    }
                                    if (onSdCard == false) {
                                        cacheService.setItemPinned(fileUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState itemState = cacheItem.state;
                                    if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean onSdCard = false;
                                        if (sdcardMounted) {
                                            if (cacheService != null) {
                                                if (cacheItem.fileName != null) {
                                                    if (cacheItem.fileName.length() > 0) {
                                                        File file = new File(cacheService.getFilePath(cacheItem.fileName));
                                                        onSdCard  = file.exists();
                                                    }
                                                }
                                            }
                                        }
                                        if (onSdCard != false) {
                                            cacheService.setItemPinned(fileUri, true);
                                        } else {
                                            cacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() { }
        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled run, or one that changed nothing, leaves the rows as they are.
            if (!isCancelled() && changed != false) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
