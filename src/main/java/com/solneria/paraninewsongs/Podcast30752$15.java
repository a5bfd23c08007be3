package com.solneria.paraninewsongs;

final class Podcast30752$15 implements TrackDownloader.DownloadListener {

    final Podcast30752 podcast;
    final AudioItem item;

    Podcast30752$15(Podcast30752 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

	@Override
    public final void onTrackInfo(DownloadResult result) {
        Podcast30752.access$2700(podcast, item, result);
    }

	@Override
    public final void onTrackError(String error, int trackErrorCode) {
        // Only codes -3 and -1 store the message, and any other code is ignored.
        if (trackErrorCode == -3 || trackErrorCode == -1)
            podcast.trackErrorMessage = error;
    }
}
