/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixnerio.kambi;

import android.widget.Toast;

final class Audio317003TrackInfoErrorRunnable implements Runnable {
	final Audio317003 outer;
	
	Audio317003TrackInfoErrorRunnable(Audio317003 audio317003)
	{
		outer = audio317003;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
