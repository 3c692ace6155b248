package com.ixnerio.kambi;

/**
 * Fetches a stream server's status page in the background with a Downloader. Its listener is
 * called on the background thread, and not at all once the task is cancelled.
 */
public class ShoutcastFetchTask extends TrackInfoLoader<String>
{
   private final Downloader.DownloadListener listener;

   public ShoutcastFetchTask(Downloader.DownloadListener listener)
   {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(String... uris)
   {
      new Downloader(new Downloader.DownloadListener()
      {
         @Override
         public void onResult(AudioItemResult result)
         {
            if (!isCancelled())
            {
               listener.onResult(result);
            }
         }

         @Override
         public void onError(String message, int errorCode)
         {
            if (!isCancelled())
            {
               listener.onError(message, errorCode);
            }
         }
      }).download(uris[0]);
      return null;
   }
}
