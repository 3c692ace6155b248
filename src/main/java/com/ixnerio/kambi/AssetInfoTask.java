package com.ixnerio.kambi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled (asset) track file in the background and hands them to a
 * TrackInfoCallback, or tells a TrackInfoListener that there is no stream data.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor>
{
   private final TrackInfoListener listener;
   private final TrackInfoCallback callback;

   public AssetInfoTask(TrackInfoListener listener)
   {
      this.listener = listener;
      this.callback = null;
   }

   public AssetInfoTask(TrackInfoCallback callback)
   {
      this.listener = null;
      this.callback = callback;
   }

   /**
    * Reads the first descriptor's tags and closes it; gives null when the file cannot be read.
    */
   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
   {
      AssetFileDescriptor descriptor = descriptors[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try
      {
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         return readTags(retriever);
      }
      catch (RuntimeException e)
      {
         return null;
      }
      finally
      {
         release(retriever);
         try
         {
            descriptor.close();
         }
         catch (IOException e)
         {
            // the tags are read already
         }
      }
   }

   /**
    * A bundled file is no stream, so the listener gets AudioItemResult.empty().
    */
   @Override
   protected void onPostExecute(TrackInfo trackInfo)
   {
      if (callback != null)
      {
         callback.onTrackInfo(trackInfo);
      }
      else
      {
         listener.setTrackInfo(AudioItemResult.empty());
      }
   }
}
