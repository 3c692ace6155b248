package com.ixnerio.kambi;

/**
 * Receives the stream data found for a track, or AudioItemResult.empty() when there is none.
 */
public interface TrackInfoListener
{
   void setTrackInfo(AudioItemResult result);
}
