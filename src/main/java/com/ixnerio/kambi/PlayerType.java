package com.ixnerio.kambi;

/**
 * How an item is played: STREAM is a live stream with no end, FILE any finite track (a bundled asset, a
 * local file or a remote file such as a podcast episode).
 */
public enum PlayerType
{
   FILE,
   STREAM;

   public boolean isStream()
   {
      return this == STREAM;
   }
}
