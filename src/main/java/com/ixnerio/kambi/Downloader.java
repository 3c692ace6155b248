package com.ixnerio.kambi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches and reads the status page "7.html" of the server behind a stream uri, on the caller's
 * thread, and reports the figures to its listener.
 */
public class Downloader
{
   /**
    * Receives the outcome of download(). After an error, onResult still follows with
    * AudioItemResult.empty().
    */
   public interface DownloadListener
   {
      void onResult(AudioItemResult result);

      void onError(String message, int errorCode);
   }

   /** The status page could not be parsed. */
   static final int ERROR_PARSE = -1;
   /** The server could not be reached or read. */
   static final int ERROR_NETWORK = -2;
   /** The server answered with a status other than 200. */
   static final int ERROR_HTTP_STATUS = -3;

   private static final int TIMEOUT_MILLIS = 10000;
   private static final int MAX_PAGE_BYTES = 16384;

   private final DownloadListener listener;

   public Downloader(DownloadListener listener)
   {
      this.listener = listener;
   }

   /**
    * Fetches scheme://host:port/7.html of the stream uri. Errors are reported with the stream uri
    * as their message.
    */
   public void download(String streamUri)
   {
      AudioItemResult result = null;
      int errorCode = ERROR_PARSE;
      HttpURLConnection connection = null;
      try
      {
         URL streamUrl = new URL(streamUri);
         URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
         connection = (HttpURLConnection) statusUrl.openConnection();
         // Such servers answer clients that do not look like a browser with the stream itself.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0");
         connection.setConnectTimeout(TIMEOUT_MILLIS);
         connection.setReadTimeout(TIMEOUT_MILLIS);
         if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
         {
            result = parse(read(connection.getInputStream()));
         }
         else
         {
            errorCode = ERROR_HTTP_STATUS;
         }
      }
      catch (IOException e)
      {
         errorCode = ERROR_NETWORK;
      }
      finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
      if (result != null)
      {
         listener.onResult(result);
      }
      else
      {
         listener.onError(streamUri, errorCode);
         listener.onResult(AudioItemResult.empty());
      }
   }

   /**
    * Reads the body of a status page: one line "currentListeners,streamStatus,peakListeners,
    * maxListeners,uniqueListeners,bitrate,songTitle", where the song title may hold commas.
    *
    * @return the figures, or null when the page does not have that form
    */
   static AudioItemResult parse(String page)
   {
      String body = page;
      String lower = page.toLowerCase(Locale.ROOT);
      int start = lower.indexOf("<body>");
      if (start >= 0)
      {
         int end = lower.indexOf("</body>", start);
         body = end >= 0 ? page.substring(start + 6, end) : page.substring(start + 6);
      }
      String[] fields = body.trim().split(",", 7);
      if (fields.length < 7)
      {
         return null;
      }
      int[] numbers = new int[6];
      try
      {
         for (int i = 0; i < numbers.length; i++)
         {
            numbers[i] = Integer.parseInt(fields[i].trim());
         }
      }
      catch (NumberFormatException e)
      {
         return null;
      }
      return new AudioItemResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
   }

   /**
    * Reads at most MAX_PAGE_BYTES, so that a server sending its stream instead of the page does
    * not keep the task reading; such a body then fails to parse.
    */
   private static String read(InputStream in) throws IOException
   {
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int count;
         while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1)
         {
            out.write(buffer, 0, count);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
      finally
      {
         in.close();
      }
   }
}
