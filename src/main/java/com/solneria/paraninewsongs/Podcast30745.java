/*
 * Connects PodcastActivity to Podcast30745_PlaylistManager's static loaded playlist and names
 * Podcast30745_Episode as its episode screen, then supplies the four callbacks of a track-info
 * lookup. Each callback holds the activity and, apart from ErrorRunnable, one AudioItem, and
 * writes into the activity's fields. Download outcomes go to showTrackInfo. InfoListener and
 * NoInfoRunnable set artist, album, genre, comment and description, clear pendingTask and
 * pendingItem, then swap dialog 3 for dialog 2. ErrorRunnable removes dialog 3 and shows a long
 * toast.
 */
package com.solneria.paraninewsongs;

import android.widget.Toast;
import java.io.IOException;

public class Podcast30745 extends PodcastActivity {
	@Override protected Class<? extends android.app.IntentService> getPlaylistService() { return Podcast30745_PlaylistManager.class; }
	@Override protected Playlist getServicePlaylist() { return Podcast30745_PlaylistManager.getLoadedPlaylist(); }
	@Override protected void setServicePlaylist(Playlist playlist) { Podcast30745_PlaylistManager.setLoadedPlaylist(playlist); }
	@Override protected Downloader.DownloadListener newDownloadListener(AudioItem item) { return new InfoDownloadListener(this, item); }
	@Override protected StreamInfoTask.Listener newInfoListener(AudioItem item) { return new InfoListener(this, item); }
	@Override protected Runnable newNoInfoRunnable(AudioItem item) { return new NoInfoRunnable(this, item); }
	@Override protected Runnable newErrorRunnable() { return new ErrorRunnable(this); }
	@Override protected Class<?> getEpisodeScreen() { return Podcast30745_Episode.class; }

	static final class InfoDownloadListener
		implements Downloader.DownloadListener
	{


	 InfoDownloadListener(Podcast30745 podcast30745, AudioItem audioitem)
	{
	 activity = podcast30745;
	 item = audioitem;
	}


		@Override
		public final void	onResult(DownloadResult downloadresult)
		{
			activity.showTrackInfo(item, downloadresult);
		}

		// keep the message for response codes -3 and -1
		@Override
		public final void	onStatus(String error, int responseCode)
		{
			// Example: responseCode -3 stores error in downloadMessage, while 0 leaves it as it
			// was; both still reach showTrackInfo with a null result.
			if (responseCode == -3
			 || responseCode == -1)
			{
			 activity.downloadMessage = error;
			}
			// The lookup failed: no result comes after this.
			activity.showTrackInfo(item, null);
		}


	 final Podcast30745 activity;
	 final AudioItem item;

	}

	static final class InfoListener
		implements StreamInfoTask.Listener
	{


	 InfoListener(Podcast30745 podcast30745, AudioItem audioitem)
	{
	 activity = podcast30745;
	 item = audioitem;
	}


		@Override
		public final void	onFileInfoLoaded(DownloadResult trackinfo)
		{
			activity.removeDialog(3);
			activity.pendingTask = null;
			// trackDescription receives item.uri; trackTitle is not written on this path, so it
			// keeps its earlier value.
			activity.trackDescription = item.uri;
			// With trackinfo null, artist, album and genre become empty strings, matching what
			// NoInfoRunnable sets.
			if (trackinfo != null)
			{
				activity.trackArtist = trackinfo.artist;
				activity.trackAlbum = trackinfo.album;
				activity.trackGenre = trackinfo.genre;
			} else
			{
				activity.trackArtist = "";
				activity.trackAlbum = "";
				activity.trackGenre = "";
			
			}
			activity.trackComment = "";
			activity.trackInfoScrollY = 0;
			activity.trackInfoReady = true;
			activity.pendingItem = null;
			// Shown last, once trackInfoReady is true and every field above is written.
			activity.showDialog(2);
		}

		@Override
		public final void	onFileInfoLoadError(IOException e)
		{
			// The IOException is discarded; the fallback runs synchronously on this thread rather
			// than being posted.
			new NoInfoRunnable(activity, item).run();
		}


	 final Podcast30745 activity;
	 final AudioItem item;

	}

	static final class NoInfoRunnable
		implements Runnable
	{


	 NoInfoRunnable(Podcast30745 podcast30745, AudioItem audioitem)
	{
	 activity = podcast30745;
	 item = audioitem;
	}


		@Override
		public final void run()
		{
			// Fields are filled as when no track info arrives: all four tags empty, item url kept, then
			// dialog 2.
			activity.removeDialog(3);
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackDescription = item.uri;
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
			activity.trackComment = "";
			activity.trackInfoScrollY = 0;
			activity.trackInfoReady = true;
			activity.showDialog(2);
		}


	 final Podcast30745 activity;
	 final AudioItem item;

	}

	static final class ErrorRunnable
		implements Runnable
	{


	 ErrorRunnable(Podcast30745 podcast30745)
	{
	 activity = podcast30745;
	}


		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// Only the dialog and a toast change here; track fields, pendingTask and pendingItem
			// are left untouched.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}


	 final Podcast30745 activity;

	}
}
