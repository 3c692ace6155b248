package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one uri per intent over HTTP, one at a time on its worker thread, into TO_PATH + ".part"
 * and renames that to TO_PATH when complete. It broadcasts DOWNLOADING when it starts, then one of
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action is acted on in onStartCommand, on the main
 * thread, since the worker would only reach it after the download: it sets a flag that the worker
 * checks between chunks, and a cancelled download deletes its temp file.
 */
public class FileDownloader extends IntentService
{
   static final String ACTION_CANCEL = "com.ixnerio.kambi.FileDownloader.action.CANCEL";
   private static final String BROADCAST = "com.ixnerio.kambi.FileDownloader.broadcast.";
   private static final String EXTRA = "com.ixnerio.kambi.extra.";
   private static final int MAX_REDIRECTS = 5;

   /** The uri the worker is downloading, null between downloads; set and read under this lock. */
   private String downloadingUri;
   private volatile boolean cancelled;

   public FileDownloader()
   {
      super("FileDownloader");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
         synchronized (this)
         {
            if (fromUri != null && fromUri.equals(downloadingUri))
            {
               cancelled = true;
            }
         }
      }
      // The CANCEL intent also goes to the worker, which ignores it, so that the service still
      // stops once its last intent is handled.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      cancelled = true;
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
      {
         return;
      }
      String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
      String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
      String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
      boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
      boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

      synchronized (this)
      {
         downloadingUri = fromUri;
         cancelled = false;
      }
      Intent downloading = broadcast("DOWNLOADING", fromUri);
      downloading.putExtra(EXTRA + "TO_PATH", toPath);
      sendBroadcast(downloading);

      File target = new File(toPath);
      File temp = new File(toPath + ".part");
      String error = null;
      boolean complete = false;
      // The target only ever holds a complete download, so without OVERWRITE an existing one is
      // kept as the result.
      if (!overwrite && target.exists())
      {
         complete = true;
      }
      else
      {
         try
         {
            complete = download(fromUri, accept, unacceptable, temp);
            if (complete && target.exists() && !target.delete())
            {
               error = "Unable to replace " + toPath;
            }
            else if (complete && !temp.renameTo(target))
            {
               error = "Unable to rename " + temp.getPath() + " to " + toPath;
            }
         }
         catch (IOException e)
         {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
         }
         if (!complete || error != null)
         {
            temp.delete();
         }
      }
      synchronized (this)
      {
         downloadingUri = null;
      }

      Intent result;
      if (error != null)
      {
         result = broadcast("ERROR", fromUri);
         result.putExtra(EXTRA + "ERROR_MESSAGE", error);
      }
      else if (!complete)
      {
         result = broadcast("CANCELLED", fromUri);
      }
      else
      {
         result = broadcast("DOWNLOADED", fromUri);
         result.putExtra(EXTRA + "TO_PATH", toPath);
         result.putExtra(EXTRA + "AUTOPLAY", autoplay);
      }
      sendBroadcast(result);
   }

   /**
    * Writes the body of fromUri to temp. Returns false when cancelled, true when complete, and
    * throws for an HTTP error, a refused content type or an I/O failure. Redirects are followed,
    * also between http and https, which HttpURLConnection does not do on its own.
    */
   private boolean download(String fromUri, String accept, ArrayList<String> unacceptable, File temp) throws IOException
   {
      URL url = new URL(fromUri);
      HttpURLConnection connection = null;
      try
      {
         for (int redirects = 0; ; ++redirects)
         {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
            {
               connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null && redirects < MAX_REDIRECTS)
            {
               url = new URL(url, location);
               connection.disconnect();
               continue;
            }
            if (code != HttpURLConnection.HTTP_OK)
            {
               throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            break;
         }
         String contentType = connection.getContentType();
         if (contentType != null && unacceptable != null)
         {
            String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptable.contains(mimeType))
            {
               throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
         }
         InputStream in = connection.getInputStream();
         try
         {
            OutputStream out = new FileOutputStream(temp);
            try
            {
               byte[] buffer = new byte[8192];
               int count;
               while (!cancelled && (count = in.read(buffer)) != -1)
               {
                  out.write(buffer, 0, count);
               }
            }
            finally
            {
               out.close();
            }
         }
         finally
         {
            in.close();
         }
         return !cancelled;
      }
      finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   private static Intent broadcast(String name, String fromUri)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST + name);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA + "FROM_URI", fromUri);
      return intent;
   }
}
