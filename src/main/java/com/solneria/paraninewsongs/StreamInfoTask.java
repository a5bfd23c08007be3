/*
 * doInBackground reads the first source on AsyncTask's worker thread. It either fills a
 * DownloadResult or stores the failure in error and returns null. onPostExecute then hands one of
 * the two to the listener on the main thread. In both cases the retriever is released, and an
 * asset descriptor is closed, before the task finishes.
 */
package com.solneria.paraninewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album, genre and year tags of a file or remote episode (a uri) or of
 * a bundled asset (an AssetFileDescriptor, closed here) with MediaMetadataRetriever.
 */
public class StreamInfoTask extends TrackInfoTask<Object> {

    public interface Listener {
        void onFileInfoLoaded(DownloadResult info);

        void onFileInfoLoadError(IOException e);
    }

    private final Listener listener;
    /**
     * Written on the worker thread and read in onPostExecute on the main thread; it stays null
     * after a successful read.
     */
    private volatile IOException error;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(Object... sources) {
        // Only the first source is read; no sources or a null one leads to the
        // IllegalArgumentException below and so to an error.
        Object source = (sources != null && sources.length > 0) ? sources[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                // The offset and length limit reading to the asset's part of the file the
                // descriptor points into.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else if (source instanceof String) {
                String uri = (String) source;
                String lower = uri.toLowerCase(java.util.Locale.US);
                if (lower.startsWith("http://") || lower.startsWith("https://"))
                    retriever.setDataSource(uri, new HashMap<String, String>());
                else
                    retriever.setDataSource(uri); // a path; the platform also accepts file:// here
            } else {
                throw new IllegalArgumentException("No uri or asset");
            }

            DownloadResult result = new DownloadResult();
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Only the title is replaced by "" when missing; artist, album, genre and year can
            // stay null.
            result.songTitle = title != null ? title : "";
            result.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            result.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            result.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            result.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return result;
        } catch (RuntimeException e) {
            // setDataSource reports a bad source as a RuntimeException, which is wrapped here as
            // the IOException the listener takes.
            error = new IOException(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
            }
            if (source instanceof AssetFileDescriptor) {
                try {
                    ((AssetFileDescriptor) source).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener == null)
            return;
        if (result != null)
            listener.onFileInfoLoaded(result);
        else
            listener.onFileInfoLoadError(error);
    }
}
