package com.ixnerio.kambi;

/**
 * Told by a CacheStore when the status of one of its entries changes.
 */
public interface CacheStoreListener
{
   void onStatusChanged(String from_uri, CacheItem.Status status);
}
