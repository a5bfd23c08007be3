/*
 * Fills the podcast's trackInfo fields from the item alone: title and description are set, every
 * other field is cleared to an empty string, and dialog 3 is replaced by dialog 2.
 */
package com.solneria.paraninewsongs;

final class Podcast30754$17
  implements Runnable
{
  final AudioItem item;
  final Podcast30754 podcast;

  Podcast30754$17(Podcast30754 podcast1, AudioItem audioitem)
  {
    podcast = podcast1;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.getTrackInfo();
    // Here saveLastPlayed runs before addLastPlayed, the reverse of the order in the track-info
    // listener.
    podcast.saveLastPlayed();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.addLastPlayed();
    podcast.trackInfoReady = true;
    podcast.showDialog(2);
  }
}
