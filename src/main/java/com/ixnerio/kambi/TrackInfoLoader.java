package com.ixnerio.kambi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that look up a track's info for the info dialog; the screen holds
 * the running one so that it can cancel it. A cancelled task delivers nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo>
{
   /**
    * Reads artist, album and year from a retriever whose data source is set.
    */
   static TrackInfo readTags(MediaMetadataRetriever retriever)
   {
      TrackInfo trackInfo = new TrackInfo();
      trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      return trackInfo;
   }

   static void release(MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      }
      catch (Exception e)
      {
         // release() declares IOException from API 29 on; nothing is left to undo.
      }
   }
}
