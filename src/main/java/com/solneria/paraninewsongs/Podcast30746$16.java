package com.solneria.paraninewsongs;

final class Podcast30746$16
  implements TrackInfoListener
{
  final Podcast30746 podcast;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new details.
    podcast.removeDialog(3);
    Podcast30746.access$4700(podcast);
    podcast.infoTitle = audioItem.title;
    // Without track info the artist, album and year are blanked, so no earlier values are shown.
    if(trackinfo != null)
    {
      podcast.infoArtist = trackinfo.artist;
      podcast.infoAlbum = trackinfo.album;
      podcast.infoYear = trackinfo.year;
    } else
    {
      podcast.infoArtist = "";
      podcast.infoAlbum = "";
      podcast.infoYear = "";
    }
    podcast.infoComment = "";
    podcast.infoPath = audioItem.path;
    Podcast30746.access$4500(podcast);
    // This flag is set before the dialog is shown.
    podcast.trackInfoRequested = true;
    Podcast30746.access$4900(podcast);
    podcast.showDialog(2);
  }

  Podcast30746$16(Podcast30746 podcast30746, AudioItem audioitem)
  {
    podcast = podcast30746;
    audioItem = audioitem;
  }
}
