/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel a download of, or delete that episode. On start it binds to the audio
 * playback service and the audio cache service and registers three local broadcast receivers. On
 * stop it saves the cache, unbinds both services and unregisters the receivers, so the service
 * fields are cleared on each stop. User actions call a bound service directly or, when none is
 * bound, send it an intent carrying an action string. Broadcasts from the player, the downloader
 * and the cache come back through the receivers into shared helpers that redraw the status text,
 * seek bar, buttons and menu items. The shown episode is trackIndex within playlist, and most
 * checks compare it with the audio service's playlist and currentTrackIndex.
 */
package com.solneria.paraninewsongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solneria.paraninewsongs.CacheItem.CacheState;

import java.util.Date;

public class Podcast30756_Episode extends AndromoActivity {
	/**
	 * Stays -1 until onCreate looks up this activity's index by class name. loadTrack uses it to
	 * name the activity in its analytics event.
	 */
	int sourceId = -1;
	/**
	 * Index into playlist of the episode on screen; -1 means none is loaded yet. It is saved under
	 * "Track" in onSaveInstanceState and compared with the service's currentTrackIndex to tell
	 * whether the shown episode is the one the service is on.
	 */
	private int trackIndex = -1;
	private int toolbarColor;
	/**
	 * Read only in onCreateOptionsMenu: false removes the share item, and true pins it to the
	 * toolbar with a share icon.
	 */
	private boolean shareEnabled = false;

	/**
	 * Mode used by the play button, replaced in onStart by the stored preference. STREAM plays a
	 * remote episode from its URI. Any other value makes startPlayback download an uncached remote
	 * episode into the cache instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * audioBindPending is set as soon as bindService is called, and serviceBound once the
	 * connection delivers the service. onStop unbinds when either is set, so a binding whose
	 * callback has not arrived yet is released too.
	 */
	private boolean serviceBound;
	private boolean audioBindPending;
	/**
	 * Same pending/bound pair as for the audio service, used for the cache service binding.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	/**
	 * Both are null while unbound. Uses check for null first, either directly or through helpers
	 * such as isPlaylistPlaying and isCurrentTrackPlaying.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart and set back to null in onStop, so the
	 * null checks in onStart register each one once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver fileDownloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Obtained from Podcast30756_PlaylistManager, or taken from the audio service when the service
	 * holds an equal playlist or this screen has none yet.
	 */
	private Playlist playlist;

	/**
	 * In the context menu, false only suppresses the two download entries. In
	 * onPrepareOptionsMenu, false hides the download, cancel and delete items alike.
	 */
	private static boolean downloadsEnabled;
	private final Handler handler = new Handler();

	private TextView statusText;

	private ProgressBar downloadProgress;

	/**
	 * Looked up lazily by getSeekBar or updateSeekBar. It is cleared in onStop so the next start
	 * finds the view again.
	 */
	private SeekBar seekBar;

	private TextView currentTimeText;

	private TextView totalTimeText;

	/**
	 * These options items are cached in onCreateOptionsMenu so their visibility can change later
	 * from broadcasts. They stay null until the menu is first created.
	 */
	private MenuItem gotoTrackItem;

	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped by each tick of timeBlinker's runnable to flash the current time.
	 */
	private boolean blinkVisible;
	/**
	 * Tint for the control icons and texts. applyToolbarColor replaces it with the toolbar's text
	 * color and keeps this value only when the theme gives none.
	 */
	private int tintColor = 0xdfffffff;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityThemeChecker themeChecker = new AndromoActivity.ActivityThemeChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast30756_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Up navigation to the parent is offered only when themeChecker reports this activity
	 * reachable under the material theme.
	 */
	@Override
	protected boolean isParentReachable() {
		if (themeChecker.isReachable(this, "material"))
			return true;

		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the items added in onCreateContextMenu, matched by the numeric ids given there.
	 * Cases that return skip the analytics at the end. Only download-and-play with a found episode
	 * and the two play entries break out of the switch and log a Play event.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Download and play. A pending intent that plays this episode is built with a fresh
			// request code and passed to the cache service. When no cache service is bound, the
			// same request goes out as a DOWNLOAD intent with AUTOPLAY true and that pending
			// intent attached.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int broadcastIntentRequestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = Podcast30756.createPendingPlayIntent(this, playlist, trackIndex, audioItem.title, broadcastIntentRequestCode);
						if (cacheService != null)
							cacheService.startDownload(getCurrentFileUri(), false, true, autoPlayIntent);
						else {
							intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", true);
							intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						// Breaking here reaches the Play analytics below. Without a playlist or
						// episode the case returns true instead.
						break;
					}
				}
				return true;
			}

			// Plain download: the same request as download-and-play, but with AUTOPLAY false and
			// no play intent.
			case 12: {
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFileUri(), false);
				else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			// Cancel works only through a bound cache service. Unlike download and delete, it has
			// no intent fallback.
			case 13: {
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());

				return true;
			}

			// Delete removes the cached copy through the bound service, or through a DELETE intent
			// that starts the cache service.
			case 19: {
				if (cacheService != null)
					cacheService.deleteFile(getCurrentFileUri());
				else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}

			// Stream forces STREAM whatever the stored preference is. Item 15 uses the preferred
			// playerType instead.
			case 14:
				startPlayback(PlayerType.STREAM);
				break;

			case 15:
				startPlayback(playerType);
				break;

			case 16:
				// Pause applies only when the service is on this playlist and on the shown track.
				if (isCurrentTrackPlaying())
					pausePlayback();
				return true;

			case 17:
				// The STOP intent goes out only when the service holds this playlist, so this item
				// never ends playback of another playlist.
				if (isPlaylistPlaying()) {
					intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			// Rewind seeks the service to 0 and clears the saved position of the playlist's
			// current item, which may differ from the shown episode. The seek bar and time text
			// reset only when the shown episode is the one the service is on.
			case 18: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					// Update the last playing time in the cache for the current audioItem
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setItemProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
		
		getActivityTitleForAnalytics();
		Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast30756");

		return true;
	}

	/**
	 * Wires the inflated controls, picks the episode from saved state or the launch intent, loads
	 * the banner and tints the controls. Binding to the services waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast30756_activity_title);

		// Replace the placeholder layout with the audio controls
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			viewStub.setInflatedId(-1);
			// If inflation yields no view, the stub is hidden so no empty placeholder space stays
			// in the layout.
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);			
		}

		// Get the buttons
		if (playButton == null)
			playButton = findViewById(R.id.play);
		// Both buttons and their surrounding layout get context menus, so a long press on any of
		// them opens the episode menu.
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			registerForContextMenu(buttonsLayout);

		// Initialize the source that initiated the activity
		if (sourceId == -1)
			sourceId = AppUtils.getActivityIndex(this, "com.solneria.paraninewsongs.Podcast30756");

		// Initialize the activity using the saved instance state, if there is one
		if (savedInstanceState != null) {
			// The restored index is loaded here only if playlist is already set. Otherwise onStart
			// loads it after fetching the playlist, because trackIndex is no longer -1.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				loadTrack(trackIndex);
		}

		// If there's no track yet and we have a playlist, load the specified audioItem
		if (playlist != null && trackIndex == -1) {
			Intent newIntent = getIntent();
			if (newIntent != null) {
				int newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast30756_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrackIndex);
			}
		}

		// Load and display the ad
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The hardware volume keys adjust media volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	/**
	 * Rebuilt from current state on each long press. Only the header is set unless both the cache
	 * service and the playlist are present. A remote episode without a cache entry gets download,
	 * cancel, stream, pause and stop entries. Any other episode (local, asset or cached) gets
	 * play, pause and stop. Rewind and delete can be added in either branch.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		// Set the menu title
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null && audioItem.isRemote() && !cacheService.hasCacheEntry(getCurrentFileUri())) {
				// Example: with cache state NONE, isDownloadable is true, so with downloads
				// enabled both download entries appear. With QUEUED they are hidden and cancel is
				// shown instead.
				if (downloadsEnabled && isDownloadable(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String currentFileUri = getCurrentFileUri();
				CacheState cacheState;
				// Stream is offered only when the cache reports none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING and PAUSED, for example NONE, CANCELLED or ERROR.
				if (cacheService != null && (cacheState = cacheService.getItemStatus(currentFileUri)) != CacheState.STREAMING
						&& cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED
						&& cacheState != CacheState.PLAYING && cacheState != CacheState.PAUSED)
					addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
			}
			else {
				// With no audio service, isCurrentTrackPlaying is false, so the condition
				// short-circuits to true and play is added without calling audioService.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
				}
				else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying())
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			// Rewind appears only once the bar has moved from 0, whether from live playback or a
			// restored position.
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
			// Delete appears whenever the cache holds an entry for the shown file, in either
			// branch above.
			if (cacheService.hasCacheEntry(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Caches the download, cancel, delete and goto items so that onPrepareOptionsMenu and
	 * updateMenuItems can toggle them later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The time blinks while playing too, so the timer runs until the screen is gone.
		stopTimeBlink();
	}

	/**
	 * Handles a relaunch while this screen is already open, for example from a notification or a
	 * list tap.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			// If the activity is already visible, the new intent isn't set automatically, so let's do that here
			setIntent(intent);

			// If the activity is already visible, the new playlist isn't set automatically
			Playlist playlist = Podcast30756_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				this.playlist = playlist;

			// If the activity is already visible, the new audioItem isn't loaded automatically
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			// An intent without TRACK_INDEX keeps the episode already shown.
			if (newTrackIndex != -1)
				loadTrack(newTrackIndex);
		}
	}

	/**
	 * Preferences and share break out of the switch to start the intent built for them. Every
	 * other handled item returns directly without starting an activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				break;
			}

			// Jumps to the playlist's current index. -1 means nothing is current, and a toast
			// explains that no track is playing.
			case R.id.goto_current_track: {
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
						return true;
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

				return true;
			}

			// The same download request as context item 12, without autoplay.
			case R.id.download: {
				if (cacheService != null)
					cacheService.downloadFile(getCurrentFileUri(), false);
				else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.solneria.paraninewsongs.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download: {
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFileUri());

				return true;
			}

			case R.id.delete: {
				if (cacheService != null)
					cacheService.deleteFile(getCurrentFileUri());
				else {
					intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.solneria.paraninewsongs.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			}

			// The same stop as context item 17, sent only when the service holds this playlist.
			case R.id.stop: {
				if (isPlaylistPlaying()) {
					intent = new Intent("com.solneria.paraninewsongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			// The same rewind as context item 18, including clearing the cached position.
			case R.id.rewind: {
				if (isPlaylistPlaying()) {
					audioService.seekTo(0);

					// Update the last playing time in the cache for the current audioItem
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setItemProgress(audioItem.uri, 0);
					}

					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				return true;
			}

			// Builds one line: the title, then in parentheses whichever of artist, album and
			// parsed date exist, joined by commas, then the URI. Example: artist and date but no
			// album gives "Title (Artist, formatted date) uri". A date that fails to parse is
			// dropped. Without a playlist the text stays the activity title; with a playlist but
			// no episode it becomes empty.
			case R.id.share: {
				String emailSubject = this.getTitle().toString();
				String emailBody = "";
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						emailBody = audioItem.title;
						boolean hasArtistName = (audioItem.artist != null && audioItem.artist.length() > 0);
						boolean hasAlbumName = (audioItem.album != null && audioItem.album.length() > 0);
						boolean hasPubDate = (audioItem.date != null && audioItem.date.length() > 0);
						if (hasArtistName || hasAlbumName || hasPubDate) {
							emailBody += " (";
							if (hasArtistName) {
								emailBody += audioItem.artist;
								if (hasAlbumName)
									emailBody += ", " + audioItem.album;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(audioItem.date);
									if (pubDate != null)
										emailBody += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbumName) {
								emailBody += audioItem.album;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(audioItem.date);
									if (pubDate != null)
										emailBody += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasPubDate) {
								Date pubDate = DateParser.parse(audioItem.date);
								if (pubDate != null)
									emailBody += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							emailBody += ")";
						}

						emailBody += " ";
						emailBody += audioItem.uri;
					}
					emailSubject = emailBody;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built line is placed into the listening_to string and sent as plain text to
				// any app that accepts ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, emailSubject));
				break;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is prepared. Goto shows only when the service holds
	 * this playlist and the current index is set and differs from the shown one: current 3 with
	 * shown 5 shows it, and current 5 hides it. Here cancel shows for QUEUED or DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
				gotoTrackItem.setVisible(false);
		}

		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean streamable = (audioItem != null && audioItem.isRemote() && !cacheService.hasCacheEntry(currentFileUri));

			if (downloadItem != null)
				downloadItem.setVisible(streamable && isDownloadable(currentFileUri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(streamable && isQueuedOrDownloading(currentFileUri));

			if (deleteItem != null)
				deleteItem.setVisible(audioItem != null && cacheService.hasCacheEntry(getCurrentFileUri()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the state of the activity
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Loads the playlist and episode, reads the play mode, binds both services and registers the
	 * receivers; onStop undoes each of these. Binding is asynchronous, so the connection callbacks
	 * refresh the seek bar and status again once each service arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Make sure the playlist is loaded
		if (playlist == null) {
			playlist = Podcast30756_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			int newTrackIndex;
			// An episode chosen earlier (from saved state, the launch intent or onNewIntent) wins
			// over the launch intent's extra.
			if (trackIndex != -1) {
				newTrackIndex = trackIndex;
				loadTrack(newTrackIndex);
			}
			else {
				Intent newIntent = getIntent();
				if (newIntent != null) {
					newTrackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						loadTrack(newTrackIndex);
				}
			}
		}

		// Load the default play mode
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the playback service
		if (!serviceBound && !audioBindPending) {
			// BIND_AUTO_CREATE creates the audio service for the binding without starting it. It
			// is started only by the command intents sent with startService.
			audioBindPending = true;
			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same value 2 is written into every PLAY intent here and is checked by the
			// STATE_CHANGED receiver to pick out relevant broadcasts.
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service
		if (!cacheBound && !cacheBindPending) {
			// The cache service is both started and bound, so it remains started after onStop
			// unbinds it.
			cacheBindPending = true;
			Intent intent = new Intent("com.solneria.paraninewsongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Podcast30756_cache.dat");
		}

		// Register for downloader, transport, and player events
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.solneria.paraninewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (fileDownloadReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloadReceiver = new FileDownloaderReceiver();
			if (fileDownloadReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Update SeekBar
		updateSeekBar();
	}

	/**
	 * Saving comes first, while cacheService is still set, because the unbind steps below clear
	 * it. Each service is released only if a bind was made or is pending.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the cached data in offline storage
		AudioCacheService.saveCacheIfChanged(this, cacheService);

		// Release the audio service
		if (serviceBound || audioBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			audioBindPending = false;
			audioService = null;
		}

		// Release the cache service
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Unregister for downloader, transport, and player events
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (fileDownloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
			fileDownloadReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so that the next start looks these views up again instead of reusing old
		// references.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
		// -1 means no primary color was found. The backgrounds then stay as they are, while the
		// text tint is still applied below.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColor(textColor);
	}

	/**
	 * -1 means resolve the tint from the theme: the toolbar_theme attribute names a theme whose
	 * text color becomes the tint. If that attribute resolves to 0, tintColor keeps its current
	 * value. The tint goes to the play and pause icons, where SRC_IN keeps each icon's shape but
	 * replaces its color, and to five text views.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int textColorResourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (textColorResourceId != 0) {
				int textColorValue = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, textColorResourceId));
				textColor = textColorValue;
				tintColor = textColor;
			}
		}
		else
			tintColor = textColor;

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		imageView = findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView textView = findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(tintColor);

		textView = findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(tintColor);
	}

	private void stopTimeBlink() {
		if (timeBlinker != null)
			timeBlinker.stop();
	}

	/**
	 * Does nothing until setCurrentTime has looked up currentTimeText. Otherwise it forces the
	 * time visible as the blinking starts.
	 */
	private void startTimeBlink() {
		if (timeBlinker != null && currentTimeText != null) {
			timeBlinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the bar up only when no reference is held. onStop clears the reference so each start
	 * finds the view anew.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Prefers the cache's status and falls back to activeState only when the cache reports NONE or
	 * is unbound. For example, if the cache reports DOWNLOADED during playback, that label is
	 * shown; for an uncached stream it reports NONE, and the given PLAYING is shown.
	 */
	private CacheState resolveCacheState(String fileUri, CacheState activeState) {
		CacheState cacheState = cacheService != null ? cacheService.getItemStatus(fileUri) : CacheState.NONE;
		return cacheState != CacheState.NONE ? cacheState : activeState;
	}

	/**
	 * Starting the service keeps it running apart from this screen's binding. A bind is added only
	 * when none exists; if already bound, the seek bar is synced at once, since no connection
	 * callback will follow.
	 */
	private void startAndBindService(Intent intent) {
		startService(intent);
		if (!serviceBound)  {
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			updateSeekBar();
		}
	}

	/**
	 * Adds the entry only if no item with that id exists yet, so each id appears at most once in
	 * the menu.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null)
			menu.add(Menu.NONE, itemId, 0, titleResId);
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label from
	 * CacheState.getLabel.
	 */
	private void setStatusState(CacheState cacheState) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(cacheState.getLabel(this));
		}
	}

	/**
	 * Decides how to play the shown episode. Local files and assets go straight to a PLAY intent.
	 * A remote episode plays through the audio service if the cache has an entry for it or STREAM
	 * was requested; otherwise it is downloaded into the cache. Live streams, and items that are
	 * neither local, asset nor remote, return without action. Each PLAY intent carries the seek
	 * bar position, which is also stored as the item's progress.
	 */
	private void startPlayback(PlayerType requestedPlayerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Hands this playlist to the service first, since the TRACK_INDEX sent below is an index
		// into it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
			if (audioItem.isLiveStream())
				return;

			if (!audioItem.isRemote())
				return;

			// Remote playback needs the cache service to look up entries and store progress, so
			// without it only a toast is shown.
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (cacheService.hasCacheEntry(audioItem.uri)) {
				Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				int seekProgress = getSeekProgress();
				intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
				cacheService.setItemProgress(audioItem.uri, seekProgress);
				// Shows STREAMING if the service is already streaming this very file, and PLAYING
				// otherwise.
				setStatusState(
						audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
								? CacheState.STREAMING
								: CacheState.PLAYING
				);
				startAndBindService(intent);
				return;
			}

			if (requestedPlayerType == PlayerType.STREAM) {
				Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
				int seekProgress = getSeekProgress();
				intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
				cacheService.setItemProgress(audioItem.uri, seekProgress);
				// The reverse choice: PLAYING if the service already plays this file locally, and
				// STREAMING otherwise.
				setStatusState(
						audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()
								? CacheState.PLAYING
								: CacheState.STREAMING
				);
				startAndBindService(intent);
			}
			else {
				if (isDownloadable(audioItem.uri)) {
					String fileUri = audioItem.uri;
					if (fileUri != null && fileUri.length() > 0) {
						if (StorageUtils.isExternalStorageAvailable()) {
							cacheService.setItemProgress(audioItem.uri, getSeekProgress());
							if (!cacheService.downloadFile(fileUri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
			return;
		}

		// Local files and assets need no cache entry or network, so they always go straight to the
		// service.
		Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		intent.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2);
		int seekProgress = getSeekProgress();
		intent.putExtra("com.solneria.paraninewsongs.extra.SEEK_TO", seekProgress);
		if (cacheService != null)
			cacheService.setItemProgress(audioItem.uri, seekProgress);
		setStatusState(CacheState.PLAYING);
		startAndBindService(intent);
	}

	/**
	 * Shows exactly one of play and pause, and points a tap on the surrounding layout at the
	 * matching action. While playing, that tap pauses; otherwise it plays.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if  (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if  (buttonsLayout == null)
			buttonsLayout = findViewById(R.id.buttons);
		if (buttonsLayout != null)
			buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False without a cache service. Any state other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING counts as downloadable, including NONE.
	 */
	private boolean isDownloadable(String fileUri) {
		if (cacheService == null)
			return false;

		CacheState cacheState = cacheService.getItemStatus(fileUri);
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	/**
	 * Makes newTrackIndex the shown episode and redraws it; an index with no item leaves
	 * everything unchanged. It is called from lifecycle methods, the goto item, TRACK_CHANGED
	 * broadcasts and the audio connection, so it also refreshes status, seek bar, menus and play
	 * state.
	 */
	private void loadTrack(int newTrackIndex) {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(newTrackIndex);
			if (audioItem != null) {
				trackIndex = newTrackIndex;
				String titleText = audioItem.title;
				String descriptionText = audioItem.description;
				String dateText = "";
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date pubDate = DateParser.parse(audioItem.date);
					Date currentDate = new Date();
					// The relative date has minute resolution, and an unparseable date is shown as
					// its raw string.
					if (pubDate != null)
						dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						dateText = audioItem.date;
				}
				String artistNameText = "";

				TextView textView = findViewById(R.id.title_text);
				if (textView != null)
					textView.setText(titleText);
				textView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Numbering starts at one: index 0 in a playlist of 12 is formatted with the
					// arguments 1 and 12.
					String trackPositionText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackPositionText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (textView != null) {
						textView.setText(dateText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				textView = findViewById(R.id.description_text);
				if (textView != null)
					textView.setText(descriptionText == null ? getString(R.string.no_description) : descriptionText);
				TextView headingView = findViewById(R.id.artist_heading);
				View lineView = findViewById(R.id.artist_line);
				textView = findViewById(R.id.artist_text);
				if (artistNameText.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(artistNameText);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				updateStatusForFile(audioItem.uri);
				// The download bar stays visible only while this file is downloading. Progress
				// broadcasts show it again when needed.
				if (getCacheStatus(audioItem.uri) != CacheState.DOWNLOADING)
					hideDownloadProgress();

				// A duration of 90 gives a seek bar maximum of 90000. A duration of 0 or less
				// leaves the total time and maximum from before unchanged.
				if (audioItem.duration > 0) {
					setTotalTime(TimeFormatter.formatDuration(audioItem.duration));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.duration * 1000);
				}
				// Restored after the maximum is set, so the saved position is not cut down to a
				// smaller maximum left from another episode.
				restoreProgress(audioItem.uri);

				updateGotoTrackItem();
				updateMenuItems();
				syncPlaybackState();

				// Analytics
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")", "Show Track", titleText);
			}
		}
	}

	/**
	 * True when the service holds this playlist, whatever track it is on and whether or not audio
	 * is running.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(String fromUri) {
		if (cacheService == null)
			return false;

		CacheState cacheState = cacheService.getItemStatus(fromUri);
		return cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Compares with this playlist's own current index, without consulting the service.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(String fromUri) {
		if (cacheService == null)
			return false;

		CacheState cacheState = cacheService.getItemStatus(fromUri);
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING;
	}

	/**
	 * Despite its name, this is also true while the service is paused or stopped, as long as it
	 * holds this playlist and is on the shown track.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	/**
	 * A null or empty URI never matches, so broadcasts without a file are ignored.
	 */
	private boolean isCurrentFile(String fileUri) {
		return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
	}

	private CacheState getCacheStatus(String fromUri) {
		if (cacheService != null)
			return cacheService.getItemStatus(fromUri);
		return CacheState.NONE;
	}

	/**
	 * Applies the same test as isCurrentTrackPlaying. It marks the cache entry PAUSED before
	 * sending PAUSE, so the cache status already reads paused before the player reports it.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
			if (cacheService != null)
				cacheService.setItemStatus(getCurrentFileUri(), CacheState.PAUSED);
			Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Falls back to 0 when no seek bar exists, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null)
			return seekBar.getProgress();
		return 0;
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	/**
	 * Returns an empty string when there is no playlist or no item at trackIndex. Receivers
	 * compare incoming URIs against this value.
	 */
	private String getCurrentFileUri() {
		String currentFileUri = "";
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
				currentFileUri = audioItem.uri;
		}
		return currentFileUri;
	}

	private void updateStatusForFile(String fileUri) {
		if (cacheService != null)
			setStatusState(cacheService.getItemStatus(fileUri));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Moves the seek bar to the value getCachedSize returns for the file, so an episode that is
	 * not playing shows where it was left. A value of 0 or less leaves the bar as it is.
	 */
	private void restoreProgress(String fileUri) {
		if (cacheService != null) {
			int progress = cacheService.getCachedSize(fileUri);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatTime(progress));
			}
		}
	}

	/**
	 * Goto shows when the service plays this playlist on a track other than the shown one. The
	 * menu is invalidated only when its visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean oldVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = (audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack());
			if (oldVisibility != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null)
			totalTimeText = findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(timeText);
	}

	/**
	 * Applies onPrepareOptionsMenu's visibility rules immediately, for example from broadcasts,
	 * collecting changes and rebuilding the menu once at the end. Here cancel shows only for
	 * DOWNLOADING, and downloadsEnabled is not consulted.
	 */
	private void updateMenuItems() {
		boolean invalidateOptions = false;

		if (cacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean streamable = (audioItem != null && audioItem.isRemote() && !cacheService.hasCacheEntry(currentFileUri));

			if (downloadItem != null) {
				boolean oldVisibility = downloadItem.isVisible();
				boolean newVisibility = (streamable && isDownloadable(currentFileUri));
				if (oldVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					invalidateOptions = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean oldVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = (streamable && isDownloading(currentFileUri));
				if (oldVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					invalidateOptions = true;
				}
			}

			if (deleteItem != null) {
				boolean oldVisibility = deleteItem.isVisible();
				boolean newVisibility = (audioItem != null && cacheService.hasCacheEntry(getCurrentFileUri()));
				if (oldVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					invalidateOptions = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidateOptions = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidateOptions = true;
			}
		}
		if (invalidateOptions)
			supportInvalidateOptionsMenu();
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null)
			currentTimeText = findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(timeText);
	}

	/**
	 * Sets the buttons, blink and status from the service's current state. The STATE_CHANGED
	 * receiver applies the same per-state rules whenever the state changes later.
	 */
	private void syncPlaybackState() {
		if (audioService != null) {
			// The service is on another track: this one shows as not playing.
			if (!isCurrentTrackPlaying()) {
				updatePlayPauseButtons(false);
				startTimeBlink();
				return;
			}
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				startTimeBlink();
				setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				stopTimeBlink();
				setStatusState(CacheState.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startTimeBlink();
				setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				startTimeBlink();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Buffering is shown only for a remote item without a cache entry; playback
					// from a cached copy gets no such message.
					if (audioItem != null && audioItem.isRemote()
							&& (cacheService == null || !cacheService.hasCacheEntry(audioItem.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Used when playback stops or another track takes over, so the shown episode reads 0:00 again.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up anew and replaces its listener. When the service has prepared the
	 * shown track, the bar takes the service's duration and position and, while playing, starts
	 * progressUpdater. Otherwise it shows the position saved in the cache, or 0.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean sameTrack = samePlaylist && audioService.currentTrackIndex == trackIndex;

			if (audioService.isPrepared() && sameTrack) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatTime(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalDuration = audioService.getDuration();
				setTotalTime(totalDuration > 0 ? TimeFormatter.formatTime(totalDuration) : "0:00");

				// Starts the one-second refresh loop of progressUpdater, which reposts itself
				// while playing.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && audioItem != null) {
					int cachedPosition = cacheService.getCachedSize(audioItem.uri);
					if (cachedPosition > 0) {
						seekBar.setProgress(cachedPosition);
						setCurrentTime(TimeFormatter.formatTime(cachedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on the shown track,
					// but the time text and the cached position update either way, so a drag on an
					// idle episode sets where the next play starts.
					if (fromUser && audioService != null) {
						boolean seekSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						if (seekSamePlaylist && audioService.currentTrackIndex == trackIndex)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatTime(progress));
						if (cacheService != null)
							cacheService.setItemProgress(getCurrentFileUri(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && sameTrack);
		}
	}

	/**
	 * Handles the player's broadcasts registered in onStart, keeping the controls in step with the
	 * service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATE");
				int playerType = intent.getIntExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.solneria.paraninewsongs.extra.CURRENT_ITEM");
				// Reacts only to player type 2, and only when this playlist's current index is the
				// shown track and the broadcast item is that same item. Any other state change
				// redraws this episode as not playing. The STATE extra must be an exact
				// PlaybackState constant name, as Enum.valueOf requires.
				if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						startTimeBlink();
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						stopTimeBlink();
						setStatusState(CacheState.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startTimeBlink();
						setStatusState(resolveCacheState(getCurrentFileUri(), CacheState.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						startTimeBlink();
						if (playlist != null) {
							AudioItem audioItemFromPlaylist = playlist.getItem(trackIndex);
							if (audioItemFromPlaylist != null && audioItemFromPlaylist.isRemote()
									&& (cacheService == null || !cacheService.hasCacheEntry(audioItemFromPlaylist.uri))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// Goto visibility is rechecked only when playback starts.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startTimeBlink();
				}
			} else if ("com.solneria.paraninewsongs.broadcast.POSITION_CHANGED".equals(action)) {
				String fileUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
				// Positions for other files are ignored. For the shown file, both the bar and the
				// cached progress follow the player.
				if (isCurrentFile(fileUri)) {
					int seekPosition = intent.getIntExtra("com.solneria.paraninewsongs.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
					if (cacheService != null)
						cacheService.setItemProgress(fileUri, seekPosition);
				}
			} else if ("com.solneria.paraninewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast
			} else if ("com.solneria.paraninewsongs.broadcast.TRACK_CHANGED".equals(action)) {
				int newTrackIndex = intent.getIntExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", -1);
				// Follows the service to its new track only while it holds this playlist; the same
				// index is ignored.
				if (newTrackIndex != trackIndex && isPlaylistPlaying())
					loadTrack(newTrackIndex);
			} else if ("com.solneria.paraninewsongs.broadcast.ERROR".equals(action)) {
				// The ERROR label appears only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows downloader progress, cancel and error for the shown file only; other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progressBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.solneria.paraninewsongs.extra.TOTAL_BYTES", 0);
					// With a known total the bar is determinate and hides once progress reaches
					// the maximum. An unknown total (0) shows only the byte count.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressValue(progressBytes);
						int max = TimeFormatter.toProgressValue(totalBytes);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else
						setStatusMessage(TimeFormatter.formatProgress(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					updateMenuItems();
				}
			} else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.solneria.paraninewsongs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					// A non-empty message is shown inside the error_message format; otherwise the
					// generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts about loading, downloads, deletes and status changes for
	 * the shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solneria.paraninewsongs.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILENAME");
				// Only the two cache files this screen uses trigger a refresh: the shared file set
				// as current, and the podcast-specific file merged into it.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast30756_cache.dat")))
					updateMenuItems();
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri()))
					updateMenuItems();
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.solneria.paraninewsongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateMenuItems();
					setStatusState(CacheState.DOWNLOADED);

					if (fromUri != null && cacheService != null) {
						if (playlist != null) {
							// -1 means the audio service is not on this track. In that case only the
							// status is updated, not the position.
							int progress = -1;
							if (isCurrentTrackPlaying())
								progress = audioService.getPosition();

							// Update the cache metadata entry for the downloaded audioItem
							if (progress != -1)
								cacheService.setItemProgressStatus(fromUri, progress, CacheState.DOWNLOADED);
							else
								cacheService.setItemStatus(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					// The deleted message stays for 4500 ms. The delayed task then shows the
					// player's state or, without playback, the cache's state for whatever episode
					// is shown by then, and refreshes the menus.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										setStatusState(CacheState.PAUSED);
									} else if (cacheService != null) {
										setStatusState(cacheService.getItemStatus(getCurrentFileUri()));
									}
								} else if (cacheService != null) {
									setStatusState(cacheService.getItemStatus(getCurrentFileUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast30756_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusState(CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String errorMessage = intent.getStringExtra("com.solneria.paraninewsongs.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusState(CacheState.ERROR);
					updateMenuItems();
				}
			} else if ("com.solneria.paraninewsongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUri = intent.getStringExtra("com.solneria.paraninewsongs.extra.FILE");
				if (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri())) {
					String status = intent.getStringExtra("com.solneria.paraninewsongs.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be an exact CacheState constant name, since
						// valueOf accepts nothing else.
						CacheState cacheState = CacheState.valueOf(status);
						setStatusState(cacheState);
						updateMenuItems();
					}
				}
			}
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Uses the preferred mode, unlike the stream context item, and logs a Play event.
			startPlayback(playerType);

			// Analytics
			getActivityTitleForAnalytics();
			Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast30756");
		}
	}

	// Runnable that updates the seekBar and current time.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the service is neither playing nor paused. While paused it
			// refreshes once and stops; while another track plays it keeps polling every second
			// without touching the bar.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
						&& audioService.currentTrackIndex == trackIndex) {
					int pos = audioService.getPosition();
					if (pos > 0) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Each tick flips currentTimeText between visible and invisible; BlinkTimer sets the tick
	 * timing.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Field initializers run when the activity is constructed, so these listeners exist before
	 * onCreate attaches them to the buttons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsLayout;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Manage the connection to the audio service
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Takes the service from the binder's serviceReference, then reconciles playlists. An
		// empty service playlist receives this one. An equal one replaces this screen's copy, so
		// both share the service's current index. A different playlist that is preparing, playing
		// or paused is left alone, and any other is replaced.
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null)
				return;

			serviceBound = true;

			// Sync controls with playback state or cached play position
			updateSeekBar();

			// Set the playlist, since it is now available
			// Updating the playlist should cause everything to be properly updated, since the connection has been made
			if (playlist != null) {

				// Check to see if the playlist being played is the same
				Playlist oldPlaylist = audioService.getPlaylist();

				// If the playlists aren't loaded yet, load them
				if (oldPlaylist == null || oldPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else {
					// If it's the same playlist as the one being viewed, update it
					if (playlist.isSamePlaylist(oldPlaylist)) {
						// Playlists are equal, but we want to change this in case it's changed or the current track changed
						playlist = oldPlaylist;
					}
					// It's not the same playlist

					// Don't mess with the playlist if the service is currently playing some other playlist
					else if (oldPlaylist.state == AudioService.PlaybackState.Preparing || oldPlaylist.state == AudioService.PlaybackState.Playing || oldPlaylist.state == AudioService.PlaybackState.Paused)
						;
					else {
						// Load the new playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				// Update the menu, since the playlist has changed
				supportInvalidateOptionsMenu();

				// Sync controls with playback state or cached play position in case they are needed
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
							stopTimeBlink();
						}
					}
				}
			} else {
				// Handle the case where we don't have a playlist yet
				Playlist oldPlaylist = audioService.getPlaylist();
				// Without a playlist here, adopts the service's playlist only when its player type
				// is 2 and it was made for this activity, matched by full class name or by
				// containing the activity name. It then shows the playlist's current track.
				if (oldPlaylist != null && oldPlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String playlistClassName = Podcast30756_Episode.this.getClass().getName();
						if (playlistClassName.equals(oldPlaylist.activityClassName) || playlistClassName.contains(oldPlaylist.activityName)) {
							// We don't have a playlist, but the current one is appropriate for the activity
							playlist = oldPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Android calls this when the service's process goes away, not on unbind. audioBindPending
		// stays set, so onStop still releases the binding.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	// Manage the connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects the shared cache file and merges the podcast-specific file into it, then shows
		// the cache status of the shown episode. The saved position is restored only when the
		// audio service is not on this track, because updateSeekBar then shows the live position.
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			if (cacheService != null) {
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.mergeAndDeleteCache("Podcast30756_cache.dat");

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						updateStatusForFile(audioItem.uri);
						boolean needToRestoreProgress = true;
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
							needToRestoreProgress = false;
						if (needToRestoreProgress)
							restoreProgress(audioItem.uri);
					}
					updateMenuItems();
				}
			}
		}

		// Clears the cache service reference so that checks elsewhere treat the cache as unbound
		// until it reconnects.
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheService = null;
		}
	};
}
