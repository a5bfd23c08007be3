package com.solneria.paraninewsongs;

final class Podcast30738$16 implements TrackInfoListener {
    final Podcast30738 podcast;
    final AudioItem val$audioItem;

    Podcast30738$16(Podcast30738 podcast30738,
                    AudioItem audioItem) {
        this.podcast = podcast30738;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.hideProgress();
        podcast.trackInfoTitle = val$audioItem.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoGenre = trackInfo.genre;
        } else {
            // With no track info, artist, album and genre are shown blank instead of null.
            podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoGenre = "";
        }
        // The comment field is always blank on this path.
        podcast.trackInfoComment = "";
        podcast.trackInfoDescription = val$audioItem.description;
        podcast.updateTrackInfo();
        // Marked ready only after all fields are filled and updateTrackInfo has run, just before
        // the dialog is prepared and shown.
        podcast.trackInfoReady = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
