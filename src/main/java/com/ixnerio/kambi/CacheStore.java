package com.ixnerio.kambi;

/**
 * Store of download-cache entries, keyed by the remote uri of each track. A getter for an uri
 * with no entry returns a neutral value; a setter for such an uri creates the entry.
 */
public interface CacheStore
{
   boolean contains(String from_uri);

   /** True when the uri has an entry that is persisted and has a file path. */
   boolean isCached(String from_uri);

   CacheItem getItem(String from_uri);

   CacheItem.Status getStatus(String from_uri);

   /** The folder that downloaded files are written to. */
   String getCacheFolder();

   /** The file path stored for the uri, "" when none. */
   String getFilePath(String from_uri);

   /** The path a download of the uri is written to before it is complete. */
   String getTempPath(String from_uri);

   /** A file path in the cache folder that is unique to the uri; stores nothing. */
   String createFilePath(String from_uri);

   void setListener(CacheStoreListener listener);

   void setProgress(String from_uri, int progress);

   void setProgressStatus(String from_uri, int progress, CacheItem.Status status);

   void setStatus(String from_uri, CacheItem.Status status);

   void setFilePath(String from_uri, String to_path);

   void setPersisted(String from_uri, boolean persisted);
}
