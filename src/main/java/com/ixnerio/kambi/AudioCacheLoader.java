package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the file named by FILENAME in the app's
 * files folder and broadcasts LOADED with FILENAME and the map under AUDIO_CACHE. A missing file
 * loads as an empty map, so a first run works; an unreadable or malformed file broadcasts ERROR
 * with FILENAME.
 */
public class AudioCacheLoader extends IntentService
{
   public AudioCacheLoader()
   {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
      File file = new File(getFilesDir(), filename);
      Intent result = new Intent();
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
      try
      {
         AudioCacheMap map = file.exists() ? AudioCacheMap.fromJson(new JSONObject(read(file))) : new AudioCacheMap();
         result.setAction("com.ixnerio.kambi.AudioCacheLoader.broadcast.LOADED");
         result.putExtra("com.ixnerio.kambi.extra.AUDIO_CACHE", map);
      }
      catch (IOException | JSONException | IllegalArgumentException e)
      {
         result.setAction("com.ixnerio.kambi.AudioCacheLoader.broadcast.ERROR");
      }
      sendBroadcast(result);
   }

   private static String read(File file) throws IOException
   {
      InputStream in = new FileInputStream(file);
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) != -1)
         {
            bytes.write(buffer, 0, count);
         }
         return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
      }
      finally
      {
         in.close();
      }
   }
}
