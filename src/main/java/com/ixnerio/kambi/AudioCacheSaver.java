package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the AudioCacheMap in the AUDIO_CACHE extra as JSON to the file named by FILENAME in the
 * app's files folder, then broadcasts SAVED or ERROR with FILENAME. It writes a temp file first
 * and renames it, so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService
{
   public AudioCacheSaver()
   {
      super("AudioCacheSaver");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
      AudioCacheMap map = intent.getParcelableExtra("com.ixnerio.kambi.extra.AUDIO_CACHE");
      String action = "com.ixnerio.kambi.AudioCacheSaver.broadcast.SAVED";
      File file = new File(getFilesDir(), filename);
      File temp = new File(getFilesDir(), filename + ".tmp");
      try
      {
         byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
         OutputStream out = new FileOutputStream(temp);
         try
         {
            out.write(bytes);
         }
         finally
         {
            out.close();
         }
         if (!temp.renameTo(file))
         {
            throw new IOException("Unable to rename " + temp.getPath() + " to " + file.getPath());
         }
      }
      catch (IOException | JSONException e)
      {
         temp.delete();
         action = "com.ixnerio.kambi.AudioCacheSaver.broadcast.ERROR";
      }
      Intent result = new Intent();
      result.setAction(action);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
      sendBroadcast(result);
   }
}
