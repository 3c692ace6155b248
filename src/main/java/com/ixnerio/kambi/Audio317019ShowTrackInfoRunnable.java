/*
 * Shows the track-info dialog for an item with just its title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.ixnerio.kambi;

final class Audio317019ShowTrackInfoRunnable implements Runnable {
	private AudioItem item;
	final Audio317019 outer;
	
	Audio317019ShowTrackInfoRunnable(Audio317019 audio317019, AudioItem item)
	{
		outer = audio317019;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshMenu();
		// prepareTrackInfo is called before the fields are set here, the reverse of the callback's
		// order.
		outer.prepareTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshAdapter();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
};
