package com.ixnerio.kambi;

/**
 * The figures a stream server reports on its status page "7.html": listeners, stream status,
 * bitrate and the title of the song now playing.
 */
public class AudioItemResult
{
   private static final AudioItemResult EMPTY = new AudioItemResult(0, 0, 0, 0, 0, 0, "");

   public int currentListeners;
   /** The server's stream status: 0 when the stream is offline. */
   public int onlineStatus;
   public int peakListeners;
   public int maxListeners;
   public int uniqueListeners;
   public int bitrate;
   private final String streamName;

   AudioItemResult(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String streamName)
   {
      this.currentListeners = currentListeners;
      this.onlineStatus = onlineStatus;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.streamName = streamName;
   }

   /**
    * The shared result that stands for "no stream data"; callers compare with it by reference.
    */
   public static AudioItemResult empty()
   {
      return EMPTY;
   }

   /**
    * The title of the song now playing, or "" when the server names none.
    */
   public String getStreamName()
   {
      return streamName;
   }
}
