/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixnerio.kambi;

import android.widget.Toast;

final class Audio317019TrackInfoErrorRunnable implements Runnable {
	final Audio317019 outer;
	
	Audio317019TrackInfoErrorRunnable(Audio317019 audio317019)
	{
		outer = audio317019;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
