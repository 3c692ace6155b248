/*
 * Sets a playlist track as the default ringtone, notification or alarm sound. The intent supplies
 * the audio item, its playlist folder and a RingtoneManager type. Missing items, streams and
 * unknown types are rejected before any file work. From API 29 on, a media store row is inserted
 * first and the source is written into the stream the store opens for it. Below API 29 the service
 * copies the file into the public directory itself, then registers that path. Both branches then
 * set the system default and broadcast the result, and an IOException or SecurityException becomes
 * an ERROR broadcast.
 */
package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a playlist track to the public ringtone, notification or alarm directory, registers the
 * copy with the media store and makes it the default sound of that type. The outcome is broadcast
 * (category DEFAULT) as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
   /**
    * Keys read from the starting intent. The folder is only used to resolve an asset path (see
    * openSource).
    */
   private static final String EXTRA_AUDIO_ITEM = "com.ixnerio.kambi.SetRingtoneService.AUDIO_ITEM";
   private static final String EXTRA_AUDIO_FOLDER = "com.ixnerio.kambi.SetRingtoneService.AUDIO_FOLDER";
   /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with RINGTONE_SET */
   private static final String EXTRA_RINGTONE_TYPE = "com.ixnerio.kambi.SetRingtoneService.RINGTONE_TYPE";
   /** the media store uri of the new sound, as a string, sent with RINGTONE_SET */
   private static final String EXTRA_RINGTONE_URI = "com.ixnerio.kambi.SetRingtoneService.RINGTONE_URI";
   /**
    * The ERROR broadcast carries its text under this key. That text is either a fixed message or
    * the exception's toString().
    */
   private static final String EXTRA_ERROR_MESSAGE = "com.ixnerio.kambi.SetRingtoneService.ERROR_MESSAGE";
   /**
    * Both actions are broadcast with CATEGORY_DEFAULT, so a receiver filtering on either action
    * also needs that category.
    */
   private static final String ACTION_RINGTONE_SET = "com.ixnerio.kambi.SetRingtoneService.RINGTONE_SET";
   private static final String ACTION_ERROR = "com.ixnerio.kambi.SetRingtoneService.ERROR";

   public SetRingtoneService()
   {
      // IntentService uses this name for its worker thread.
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      // Runs on the IntentService worker thread, one intent at a time. A missing type extra
      // becomes -1, which reaches the switch's default branch and is reported as an invalid type.
      AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
      String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
      int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
      if (item == null || item.uri == null)
      {
         sendError("No audio item");
         return;
      }
      // A stream item is refused with its uri in the message before any directory or media store
      // work.
      if (item.playerType.isStream())
      {
         sendError("A live stream cannot be set as a sound: " + item.uri);
         return;
      }
      String directoryType;
      // Maps the sound type to its public directory, for example TYPE_ALARM to DIRECTORY_ALARMS.
      // Only these three values get past this point.
      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            directoryType = Environment.DIRECTORY_RINGTONES;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            directoryType = Environment.DIRECTORY_NOTIFICATIONS;
            break;
         case RingtoneManager.TYPE_ALARM:
            directoryType = Environment.DIRECTORY_ALARMS;
            break;
         default:
            sendError("Invalid sound type: " + type);
            return;
      }
      try
      {
         // The same name is the displayed or on-disk file name and the source of the MIME type.
         // For example "tones/Low.WAV" gives "Low.WAV" and then "audio/x-wav".
         String name = fileName(item);
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
         // Exactly one of the three flags is true, because type is one of the three cases above.
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         ContentResolver resolver = getContentResolver();
         Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
         Uri soundUri;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
         {
            // Scoped storage: the media store places the file and hands out a stream to fill;
            // it refuses a file path (DATA).
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The source is opened before the insert, so an item that cannot be read throws before
            // any media store row exists.
            try (InputStream in = openSource(item, folder))
            {
               soundUri = resolver.insert(contentUri, values);
               if (soundUri == null)
               {
                  sendError("The media store did not accept " + name);
                  return;
               }
               // The store's output stream is closed before the outer input stream, by
               // try-with-resources order.
               try (OutputStream out = resolver.openOutputStream(soundUri))
               {
                  copy(in, out);
               }
            }
         }
         else
         {
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // Fails only when the directory is missing and mkdirs() cannot create it.
            if (!directory.isDirectory() && !directory.mkdirs())
            {
               sendError("Unable to create directory " + directory);
               return;
            }
            File file = new File(directory, name);
            // FileOutputStream overwrites an existing file with the same name in that directory.
            try (InputStream in = openSource(item, folder); OutputStream out = new FileOutputStream(file))
            {
               copy(in, out);
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // Removes any row already registered for this exact path, so the insert is not made
            // next to an older row for the same file.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            soundUri = resolver.insert(contentUri, values);
            if (soundUri == null)
            {
               sendError("The media store did not accept " + path);
               return;
            }
         }
         // Reached by both branches with a non-null soundUri. A SecurityException thrown here is
         // reported through the catch below.
         RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
         Intent broadcast = new Intent(ACTION_RINGTONE_SET);
         broadcast.addCategory(Intent.CATEGORY_DEFAULT);
         broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
         broadcast.putExtra(EXTRA_RINGTONE_URI, soundUri.toString());
         sendBroadcast(broadcast);
      }
      catch (IOException | SecurityException e)
      {
         // toString() gives the exception class name followed by its message.
         sendError(e.toString());
      }
   }

   /**
    * An asset is read under the playlist folder; an absolute path as a file; anything else as a
    * uri through the content resolver (file:, content:, android.resource:).
    */
   private InputStream openSource(AudioItem item, String folder) throws IOException
   {
      if (item.isAsset())
      {
         return getAssets().open(item.assetPath(folder));
      }
      if (item.uri.startsWith("/"))
      {
         return new FileInputStream(item.uri);
      }
      // openInputStream may return null. That case is turned into an IOException so the caller's
      // catch reports it like any other read failure.
      InputStream in = getContentResolver().openInputStream(Uri.parse(item.uri));
      if (in == null)
      {
         throw new IOException("Unable to open " + item.uri);
      }
      return in;
   }

   private static void copy(InputStream in, OutputStream out) throws IOException
   {
      // Copies in 8 KB chunks until read() returns -1. It does not close either stream; the
      // callers' try-with-resources do.
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1)
      {
         out.write(buffer, 0, count);
      }
   }

   private static String fileName(AudioItem item)
   {
      // For an asset or an absolute path the name is the path's last element, for example
      // "tones/low.wav" gives "low.wav". For other uris it is the last path segment, which may
      // carry no extension.
      if (item.isAsset() || item.uri.startsWith("/"))
      {
         return new File(item.uri).getName();
      }
      return Uri.parse(item.uri).getLastPathSegment();
   }

   private static String mimeType(String path)
   {
      String lower = path.toLowerCase(java.util.Locale.ROOT);
      if (lower.endsWith(".wav"))
      {
         return "audio/x-wav";
      }
      if (lower.endsWith(".mp3"))
      {
         return "audio/mpeg";
      }
      return "audio/*";
   }

   /**
    * Uses the same category as the success broadcast, so one receiver registration can hear both
    * outcomes.
    */
   private void sendError(String message)
   {
      Intent broadcast = new Intent(ACTION_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
      sendBroadcast(broadcast);
   }
}
