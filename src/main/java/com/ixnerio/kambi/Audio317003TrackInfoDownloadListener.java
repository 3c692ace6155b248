/*
 * Hands a track-info download to the activity: a result goes to showTrackInfo with the item bound
 * at construction.
 */
package com.ixnerio.kambi;

final class Audio317003TrackInfoDownloadListener implements Downloader.DownloadListener
{
	private AudioItem item;
	final Audio317003 outer;
	
	Audio317003TrackInfoDownloadListener(Audio317003 audio317003, AudioItem item)
	{
		outer = audio317003;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult result) {
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode)
	{
		// only these error codes keep their message
		switch (errorCode) {
			case Downloader.ERROR_HTTP_STATUS:
			case Downloader.ERROR_PARSE:
				outer.lastTrackInfoHtml = message;
				break;
		}
	}
}
