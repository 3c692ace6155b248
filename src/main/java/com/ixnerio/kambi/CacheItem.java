package com.ixnerio.kambi;

/**
 * One entry of the download cache: the state of one remote track, where its file is, whether
 * that file is complete and kept (persisted), and the playback progress stored for it.
 */
public class CacheItem
{
   public enum Status
   {
      NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
   }

   public Status status = Status.NONE;
   public boolean persisted;
   public String filePath = "";
   /** Playback progress in ms. */
   public int progress;

   public CacheItem()
   {
   }

   CacheItem(CacheItem other)
   {
      status = other.status;
      persisted = other.persisted;
      filePath = other.filePath;
      progress = other.progress;
   }

   /** A new entry with status NONE, not persisted and no file path. */
   public static CacheItem empty()
   {
      return new CacheItem();
   }
}
