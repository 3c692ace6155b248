package com.ixnerio.kambi;

/**
 * The tags a track file carries about itself; a field is null when the file does not have it.
 */
public class TrackInfo
{
   public String artist;
   public String album;
   public String year;
}
