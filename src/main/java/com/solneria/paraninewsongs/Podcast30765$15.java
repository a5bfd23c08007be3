/*
 * Download listener that passes the finished result for its item to the activity's showTrackInfo,
 * and keeps the HTML of a failed response on the activity.
 */
package com.solneria.paraninewsongs;

final class Podcast30765$15 implements Downloader.DownloadListener
{
	final Podcast30765 activity;
	final AudioItem item;
	
	Podcast30765$15(Podcast30765 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(DownloadResult result) {
		
		activity.showTrackInfo(item, result);
	}
	@Override
	public final void onStatus(String html, int status) {
		
		// Keep the response of a failed request.
		if (status == -3 || status == -1) {
			activity.lastBadHtml = html;
		}
	}
}
