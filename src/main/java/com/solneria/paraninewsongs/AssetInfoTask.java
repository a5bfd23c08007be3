package com.solneria.paraninewsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a bundled asset. The descriptor passed to execute() is closed here.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final StreamInfoTask.Listener listener;
    private volatile IOException error;

    public AssetInfoTask(StreamInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... fds) {
        AssetFileDescriptor fd = (fds != null && fds.length > 0) ? fds[0] : null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (fd == null)
                throw new IllegalArgumentException("No asset");
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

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
            if (fd != null) {
                try {
                    fd.close();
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
