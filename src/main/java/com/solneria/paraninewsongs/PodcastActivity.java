package com.solneria.paraninewsongs;

import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast screen of the owners the first commit lacks: it loads its playlist through its
 * playlist service, lists it, refreshes it, looks up track info through its nested classes
 * and opens the owner's episode screen. An owner is a subclass that names its service, its
 * fragments and its episode screen through the hooks below; its arrays are found by its name.
 */
public class PodcastActivity extends AndromoActivity
implements PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

	// Track info dialogs, as the fragments show and remove them
	private static final int TRACK_INFO_DIALOG_VIEW_INFO = 2;
	private static final int TRACK_INFO_DIALOG_GETTING_INFO = 3;

	// Context menu action code, carried as the group ID
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	private static final String EXTRA_PREFIX = "com.solneria.paraninewsongs.PlaylistManager.extra.";

	Playlist playlist;
	private RecyclerView recycler;
	private LocalBroadcastManager localBroadcastManager;

	// The lookup running for the track info dialog, and its item
	TrackInfoTask<?> pendingTask;
	AudioItem pendingItem;

	// Filled by the fragments; the track info dialog shows them
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackYear;
	String trackComment;
	String trackDescription;
	boolean trackInfoReady;
	int trackInfoScrollY;
	// Kept because onPrepareDialog fills it before the dialog has set it up
	private View trackInfoView;

	// The stream whose status page failed last; it is not fetched again
	volatile String downloadMessage;

	////////////////////////////////////////////////////////////////////////////
	//
	// What an owner names
	//
	////////////////////////////////////////////////////////////////////////////

	protected Class<? extends IntentService> getPlaylistService() {
		return Podcast_1585561308_4bca2c41b5_PlaylistManager.class;
	}

	protected Playlist getServicePlaylist() {
		return Podcast_1585561308_4bca2c41b5_PlaylistManager.getCurrentPlaylist();
	}

	protected void setServicePlaylist(Playlist playlist) {
		Podcast_1585561308_4bca2c41b5_PlaylistManager.setCurrentPlaylist(playlist);
	}

	protected Downloader.DownloadListener newDownloadListener(AudioItem item) {
		return new InfoDownloadListener(this, item);
	}

	protected StreamInfoTask.Listener newInfoListener(AudioItem item) {
		return new InfoListener(this, item);
	}

	protected Runnable newNoInfoRunnable(AudioItem item) {
		return new NoInfoRunnable(this, item);
	}

	protected Runnable newErrorRunnable() {
		return new ErrorRunnable(this);
	}

	/** Null when the owner has no episode screen. */
	protected Class<?> getEpisodeScreen() {
		return null;
	}

	/**
	 * The PLAY request an owner's episode screen hands the audio service for a track of the
	 * playlist; a fresh request code keeps each track's extras.
	 */
	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int trackIndex,
			String audioTitle, int requestCode) {
		Intent intent = new Intent("com.solneria.paraninewsongs.audio.action.PLAY", null, context,
				AudioService.class)
				.putExtra("com.solneria.paraninewsongs.extra.TRACK_INDEX", trackIndex)
				.putExtra("com.solneria.paraninewsongs.extra.PLAYER_TYPE", 2)
				.putExtra("com.solneria.paraninewsongs.extra.TITLE", audioTitle);
		if (playlist != null)
			intent.putExtra("com.solneria.paraninewsongs.extra.PLAYLIST_ID", playlist.id);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Main UI
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// audio_main's control bar: these screens offer no playback
		findViewById(R.id.music_controls).setVisibility(View.GONE);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(new PodcastListAdapter(this, this, this, null, null,
				R.layout.podcast_list_row_podcast30628));

		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
			filter.addAction(getActionPrefix() + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

		// A saved playlist up to a day old is used; otherwise NOT_LOADED makes it expand.
		startService(newPlaylistIntent("LOAD").putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L));
	}

	@Override
	protected void onDestroy() {
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.refresh, Menu.NONE, "Refresh");
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			expandPlaylist();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Playlist service
	//
	////////////////////////////////////////////////////////////////////////////

	/** The service's names start with its class name, e.g. "...Podcast30629.PlaylistManager.". */
	protected String getActionPrefix() {
		return getPlaylistService().getName().replace("_PlaylistManager", ".PlaylistManager.");
	}

	private Intent newPlaylistIntent(String action) {
		return new Intent(getActionPrefix() + "action." + action, null, this, getPlaylistService())
				.putExtra(EXTRA_PREFIX + "FILENAME", getClass().getSimpleName() + "_playlist.json");
	}

	private int arrayId(String name) {
		return getResources().getIdentifier(getClass().getSimpleName() + "_track_" + name, "array",
				getPackageName());
	}

	/**
	 * The service expands a blank playlist carrying this screen's id from the resource arrays,
	 * then saves it.
	 */
	private void expandPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = getClass().getSimpleName() + "/podcast_playlist";
		if (getEpisodeScreen() != null)
			expander.itemClassName = getEpisodeScreen().getName();
		setServicePlaylist(expander.build());

		startService(newPlaylistIntent("EXPAND")
				.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrayId("files"))
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrayId("titles"))
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrayId("descriptions"))
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrayId("types"))
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
	}

	private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else if (getServicePlaylist() != null) {
				playlist = getServicePlaylist();
				((PodcastListAdapter) recycler.getAdapter()).setPlaylist(playlist);
			}
		}
	};

	////////////////////////////////////////////////////////////////////////////
	//
	// List callbacks
	//
	////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onEpisodeClick(int index) {
		// Negative indexes come from rows with no item and are ignored.
		if (index < 0 || getEpisodeScreen() == null)
			return;

		// The episode screen reads the playlist the service holds.
		setServicePlaylist(playlist);
		startActivity(new Intent(this, getEpisodeScreen())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("TRACK_INDEX", index));
	}

	@Override
	public final void populateContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		menu.setHeaderTitle(playlist.getItem(index).title);
		menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.track_info_dialog_title);
	}

	/** The group ID is the action, the item ID the row. */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getGroupId() != CONTEXT_MENU_TRACK_INFO || playlist == null ||
				playlist.getItem(menuItem.getItemId()) == null)
			return super.onContextItemSelected(menuItem);

		AudioItem item = playlist.getItem(menuItem.getItemId());
		pendingItem = item;
		trackTitle = trackArtist = trackAlbum = trackGenre = trackYear = trackComment = trackDescription = null;
		showDialog(TRACK_INFO_DIALOG_GETTING_INFO);

		if (item.type.isLiveStream()) {
			// A stream whose status page failed last time gets no second fetch.
			if (item.uri == null || item.uri.equals(downloadMessage)) {
				newNoInfoRunnable(item).run();
				return true;
			}
			Downloader loader = new Downloader(newDownloadListener(item));
			pendingTask = loader;
			loader.execute(item.uri);
		} else if (item.isAsset()) {
			AssetInfoTask assetTask = new AssetInfoTask(newInfoListener(item));
			pendingTask = assetTask;
			try {
				// Assets in a playlist folder are opened relative to it.
				String folder = playlist.folder;
				assetTask.execute(getAssets().openFd(folder != null && !"".equals(folder) ?
						folder + "/" + item.uri : item.uri));
			} catch (IOException e) {
				e.printStackTrace();
				newNoInfoRunnable(item).run();
			}
		} else {
			StreamInfoTask fileTask = new StreamInfoTask(newInfoListener(item));
			pendingTask = fileTask;
			fileTask.execute(item.uri);
		}
		return true;
	}

	////////////////////////////////////////////////////////////////////////////
	//
	// Track info
	//
	////////////////////////////////////////////////////////////////////////////

	/**
	 * A live stream's status page; with none (the lookup failed) the error runnable tells so.
	 */
	void showTrackInfo(AudioItem item, DownloadResult trackInfo) {
		pendingTask = null;
		pendingItem = null;

		if (trackInfo == null) {
			newErrorRunnable().run();
			return;
		}

		String line = System.getProperty("line.separator");
		removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);
		trackTitle = trackInfo.getSongTitle().length() > 0 ?
				item.title + line + line + trackInfo.getSongTitle() : item.title;
		trackArtist = "";
		trackAlbum = "";
		trackGenre = "";
		trackYear = "";
		trackComment = getString(trackInfo.status != 0 ?
				R.string.metadata_status_online : R.string.metadata_status_offline) + line +
				getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
						trackInfo.uniqueListeners) + line +
				getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line +
				getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line +
				getString(R.string.metadata_bitrate, trackInfo.bitrate);
		trackDescription = item.description;
		trackInfoScrollY = 0;
		trackInfoReady = true;
		showDialog(TRACK_INFO_DIALOG_VIEW_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG_VIEW_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, null)
						.create();

			case TRACK_INFO_DIALOG_GETTING_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the wait dialog also cancels the lookup.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null)
							pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(TRACK_INFO_DIALOG_GETTING_INFO);
					}
				});
				return pd;

			default:
				return super.onCreateDialog(id);
		}
	}

	/** Each section shows only when its field holds text. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != TRACK_INFO_DIALOG_VIEW_INFO || !trackInfoReady)
			return;
		View view = trackInfoView;
		((TextView) view.findViewById(R.id.title_text)).setText(trackTitle);
		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
		showSection(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, trackGenre);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackComment);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
				trackDescription);
		view.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
	}

	private static void showSection(View view, int headingId, int lineId, int textId, String text) {
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		view.findViewById(textId).setVisibility(visibility);
		((TextView) view.findViewById(textId)).setText(text);
	}

	/**
	 * Bound to one item; results are passed to the activity together with that item.
	 */
	static final class InfoDownloadListener implements Downloader.DownloadListener {
		final PodcastActivity outer;
		final AudioItem item;

		InfoDownloadListener(PodcastActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(DownloadResult result) {
			this.outer.showTrackInfo(this.item, result);
		}

		@Override
		public final void onStatus(String status, int what) {
			// Only codes -3 and -1 store the status text; other codes are ignored.
			if (what == -3 || what == -1) {
				this.outer.downloadMessage = status;
			}
			// The lookup failed: no result comes after this.
			this.outer.showTrackInfo(this.item, null);
		}
	}

	/**
	 * Fills the activity's track fields for one item, using empty strings when trackInfo is null.
	 */
	static final class InfoListener implements StreamInfoTask.Listener {
		final PodcastActivity outer;
		final AudioItem item;

		InfoListener(PodcastActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onFileInfoLoaded(DownloadResult trackInfo) {
			this.outer.removeDialog(3);

			this.outer.pendingTask = null;
			this.outer.trackTitle = this.item.title;
			// Title and description always come from the item, never from trackInfo.
			if (trackInfo != null) {
				this.outer.trackArtist = trackInfo.artist;
				this.outer.trackAlbum = trackInfo.album;
				this.outer.trackGenre = trackInfo.genre;
			} else {
				this.outer.trackArtist = "";
				this.outer.trackAlbum = "";
				this.outer.trackGenre = "";
			}
			this.outer.trackComment = "";
			this.outer.trackDescription = this.item.description;
			this.outer.trackInfoScrollY = 0;
			// Set only after every field is assigned.
			this.outer.trackInfoReady = true;

			this.outer.pendingItem = null;

			this.outer.showDialog(2);
		}

		@Override
		public final void onFileInfoLoadError(IOException e) {
			// A file that cannot be read shows what the item itself holds.
			new NoInfoRunnable(this.outer, this.item).run();
		}

	}

	/**
	 * Used when no track info is available: all tag fields are empty, and title and description come
	 * from the item.
	 */
	static final class NoInfoRunnable implements Runnable {
		final PodcastActivity outer;
		final AudioItem item;

		NoInfoRunnable(PodcastActivity outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);

			this.outer.pendingTask = null;
			this.outer.pendingItem = null;

			this.outer.trackTitle = this.item.title;
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackGenre = "";
			this.outer.trackComment = "";
			this.outer.trackDescription = this.item.description;
			this.outer.trackInfoScrollY = 0;
			// Set only after every field is assigned.
			this.outer.trackInfoReady = true;

			this.outer.showDialog(2);
		}

	}

	static final class ErrorRunnable implements Runnable {
		final PodcastActivity outer;

		ErrorRunnable(PodcastActivity outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			this.outer.removeDialog(3);

			// 1 is Toast.LENGTH_LONG.
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
		}

	}
}
