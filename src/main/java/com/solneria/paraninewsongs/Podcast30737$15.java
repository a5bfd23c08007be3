/*
 * Listener for a track-info download tied to one audio item. On success it passes the details to
 * Podcast30737.showTrackInfo, and on error it may keep the returned HTML on the activity.
 */
package com.solneria.paraninewsongs;

final class Podcast30737$15
        implements TrackInfoLoader.DownloadListener
    {

        @Override
        public final void onDownloadComplete(TrackDetails trackDetails)
        {
            Podcast30737.showTrackInfo(this$0, audioItem, trackDetails);
        }

        @Override
        public final void onDownloadError(String badHtml, int code)
        {
            // The HTML is stored only for codes -3 and -1; any other code is ignored.
            if(code == -3 || code == -1)
                this$0.lastBadHtml = badHtml;
        }

        Podcast30737$15(Podcast30737 podcast, AudioItem item)
        {
            this.this$0 = podcast;
            this.audioItem = item;
        }

        final Podcast30737 this$0;
        final AudioItem audioItem;
    }
