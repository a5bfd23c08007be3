package com.solneria.paraninewsongs;

final class Podcast30722$16
  implements TrackInfoListener
{
  final Podcast30722 podcast;
  final AudioItem item;

  Podcast30722$16(Podcast30722 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.onTrackInfoRequestFinished();
    this.podcast.infoTitle = this.item.title;
    // A null trackInfo clears artist, album and genre so that no values from an earlier track are
    // shown.
    if (trackInfo != null)
    {
      this.podcast.infoArtist = trackInfo.artist;
      this.podcast.infoAlbum = trackInfo.album;
      this.podcast.infoGenre = trackInfo.genre;
    }
    else
    {
      this.podcast.infoArtist = "";
      this.podcast.infoAlbum = "";
      this.podcast.infoGenre = "";
    }
    this.podcast.infoComment = "";
    this.podcast.infoFile = this.item.file;
    // All info fields must be set before applyTrackInfo and showDialog(2), or the dialog shows old
    // values.
    this.podcast.applyTrackInfo();
    this.podcast.showingTrackInfo = true;
    this.podcast.refreshControls();
    this.podcast.showDialog(2);
  }
}
