package com.ixnerio.kambi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then tells the callback on the main
 * thread whether every delete succeeded.
 */
public class AsyncDeleteTask extends AsyncTask<String, Void, Boolean>
{
   public interface DeleteCallback
   {
      void onResult(boolean success);
   }

   private final DeleteCallback callback;

   public AsyncDeleteTask(DeleteCallback callback)
   {
      this.callback = callback;
   }

   @Override
   protected Boolean doInBackground(String... paths)
   {
      boolean success = true;
      for (String path : paths)
      {
         success = new File(path).delete() && success;
      }
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success)
   {
      callback.onResult(success);
   }
}
