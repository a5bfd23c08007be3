/*
 * Once track info for one AudioItem arrives, fills the podcast's trackInfo fields, records the
 * item as last played, then swaps dialog 3 for dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30754$16
  implements TrackInfoListener
{
  final AudioItem item;
  final Podcast30754 podcast;

  Podcast30754$16(Podcast30754 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    podcast.removeDialog(3);
    podcast.getTrackInfo();
    podcast.trackInfoTitle = item.title;
    // A null TrackInfo leaves artist, album and year as empty strings, not null; the title and
    // description always come from the item.
    if (trackinfo != null)
    {
      podcast.trackInfoArtist = trackinfo.artist;
      podcast.trackInfoAlbum = trackinfo.album;
      podcast.trackInfoYear = trackinfo.year;
    } else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.addLastPlayed();
    // The ready flag is set after every field is assigned and before dialog 2 is shown.
    podcast.trackInfoReady = true;
    podcast.saveLastPlayed();
    podcast.showDialog(2);
  }
}
