package com.ixnerio.kambi;

/**
 * Receives the tags read from a track file, or null when they could not be read.
 */
public interface TrackInfoCallback
{
   void onTrackInfo(TrackInfo trackInfo);
}
