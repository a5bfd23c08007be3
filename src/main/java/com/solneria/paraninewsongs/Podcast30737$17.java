/*
 * Shows the track-info dialog for one audio item using only its title and description. Artist,
 * album, year and the shoutcast field are left empty.
 */
package com.solneria.paraninewsongs;

final class Podcast30737$17
        implements Runnable
    {

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Podcast30737.resetTrackInfo(this$0);
            Podcast30737.startRefreshAnimation(this$0);
            this$0.trackInfoTitle = audioItem.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;
            // The view is prepared after every field is set and before the flag is raised and the
            // dialog is shown.
            Podcast30737.prepareTrackInfoView(this$0);
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        Podcast30737$17(Podcast30737 podcast, AudioItem item)
        {
            this.this$0 = podcast;
            this.audioItem = item;
        }

        final Podcast30737 this$0;
        final AudioItem audioItem;
    }
