/*
 * Fills the activity's track-info fields from the downloaded details for one item, then closes
 * dialog 3 and opens dialog 2 to show them.
 */
package com.ixnerio.kambi;

final class Audio317003ShowTrackInfoCallback implements TrackInfoCallback {
	private AudioItem item;
	final Audio317003 outer;
	
	Audio317003ShowTrackInfoCallback(Audio317003 audio317003, AudioItem item)
	{
		outer = audio317003;
		this.item = item;
	}	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshMenu();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and only the
		// item's title and description filled.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshAdapter();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfo();
		outer.showDialog(2);
	}
}
