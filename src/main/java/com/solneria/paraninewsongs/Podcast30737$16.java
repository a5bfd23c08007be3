/*
 * Fills the activity's track-info fields for one audio item from a lookup result, then starts the
 * refresh animation and shows the track-info dialog.
 */
package com.solneria.paraninewsongs;

final class Podcast30737$16
        implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // The other dialog is removed and the fields are reset before filling, so no values
            // from an earlier item remain.
            this$0.removeDialog(3);
            Podcast30737.resetTrackInfo(this$0);
            this$0.trackInfoTitle = audioItem.title;
            // A null result blanks artist, album and year instead of leaving them unset, so the
            // view always receives strings.
            if(trackinfo != null)
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;
            Podcast30737.prepareTrackInfoView(this$0);
            this$0.showingTrackInfo = true;
            Podcast30737.startRefreshAnimation(this$0);
            this$0.showDialog(2);
        }

        Podcast30737$16(Podcast30737 podcast, AudioItem item)
        {
            this.this$0 = podcast;
            this.audioItem = item;
        }

        final Podcast30737 this$0;
        final AudioItem audioItem;
    }
