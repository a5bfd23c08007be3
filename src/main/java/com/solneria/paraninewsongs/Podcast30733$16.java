/*
 * Track-info callback for one AudioItem. It removes dialog 3, calls cancelTrackInfo, and fills the
 * owner's track-info fields from the item and the received TrackInfo. Artist, album and year
 * become empty strings when no TrackInfo arrives. It then prepares and shows dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30733$16 implements TrackInfoListener {
    final Podcast30733 owner;
    final AudioItem item;

    Podcast30733$16(Podcast30733 podcast30733, AudioItem audioitem) {
        owner = podcast30733;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.getMediaInfo();
        owner.showingTrackInfo = true;
        owner.prepareDialog();
        owner.showDialog(2);
    }

}
