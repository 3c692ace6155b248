package com.ixnerio.kambi;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of a track by its uri (a remote http(s) file or a local path) in the background,
 * then tells its listener that there is no stream data.
 */
public class TrackInfoFetchTask extends TrackInfoLoader<String>
{
   private final TrackInfoListener listener;

   public TrackInfoFetchTask(TrackInfoListener listener)
   {
      this.listener = listener;
   }

   /**
    * Reads the first uri's tags; gives null when they cannot be read.
    */
   @Override
   protected TrackInfo doInBackground(String... uris)
   {
      String uri = uris[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         String lower = uri.toLowerCase(Locale.ROOT);
         if (lower.startsWith("http://") || lower.startsWith("https://"))
         {
            retriever.setDataSource(uri, new HashMap<String, String>());
         }
         else
         {
            retriever.setDataSource(uri);
         }
         return readTags(retriever);
      }
      catch (RuntimeException e)
      {
         return null;
      }
      finally
      {
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo)
   {
      listener.setTrackInfo(AudioItemResult.empty());
   }
}
