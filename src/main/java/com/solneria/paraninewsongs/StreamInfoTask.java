package com.solneria.paraninewsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title tag of a file or remote episode with MediaMetadataRetriever.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onFileInfoLoaded(DownloadResult info);

        void onFileInfoLoadError(IOException e);
    }

    private final Listener listener;
    private volatile IOException error;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        String uri = (uris != null && uris.length > 0) ? uris[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri == null)
                throw new IllegalArgumentException("No uri");
            String lower = uri.toLowerCase(java.util.Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://"))
                retriever.setDataSource(uri, new HashMap<String, String>());
            else
                retriever.setDataSource(uri); // a path; the platform also accepts file:// here

            DownloadResult result = new DownloadResult();
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            result.songTitle = title != null ? title : "";
            return result;
        } catch (RuntimeException e) {
            error = new IOException(e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing left to free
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
