package com.ixnerio.kambi;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache as a map from remote uri to CacheItem. It is Parcelable so that it can
 * travel in intents to AudioCacheSaver and back from AudioCacheLoader, which store it as JSON
 * (toJson / fromJson). The listener is not parcelled or stored. The methods are synchronized
 * because AudioCacheService is called from the main thread and from background tasks; the
 * listener is called outside the lock.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
   static final AudioCacheMap EMPTY = new AudioCacheMap();

   private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
   private CacheStoreListener listener;

   public AudioCacheMap()
   {
   }

   @Override
   public synchronized boolean contains(String from_uri)
   {
      return items.containsKey(from_uri);
   }

   @Override
   public synchronized boolean isCached(String from_uri)
   {
      CacheItem item = items.get(from_uri);
      return item != null && item.persisted && item.filePath != null && item.filePath.length() > 0;
   }

   /** A copy of the entry, or CacheItem.empty() when there is none. */
   @Override
   public synchronized CacheItem getItem(String from_uri)
   {
      CacheItem item = items.get(from_uri);
      return item != null ? new CacheItem(item) : CacheItem.empty();
   }

   @Override
   public synchronized CacheItem.Status getStatus(String from_uri)
   {
      CacheItem item = items.get(from_uri);
      return item != null ? item.status : CacheItem.Status.NONE;
   }

   @Override
   public String getCacheFolder()
   {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS) + "/com.ixnerio.kambi";
   }

   @Override
   public synchronized String getFilePath(String from_uri)
   {
      CacheItem item = items.get(from_uri);
      return item != null && item.filePath != null ? item.filePath : "";
   }

   /** The stored file path, or the one createFilePath gives when none is stored, plus ".part". */
   @Override
   public synchronized String getTempPath(String from_uri)
   {
      String path = getFilePath(from_uri);
      if (path.length() == 0)
      {
         path = createFilePath(from_uri);
      }
      return path + ".part";
   }

   /**
    * The cache folder plus the uri's last path segment, prefixed with the uri's hash code in hex
    * so that two uris ending in the same name get different files. Characters other than
    * letters, digits, '.', '-' and '_' become '_'.
    */
   @Override
   public String createFilePath(String from_uri)
   {
      String name = Uri.parse(from_uri).getLastPathSegment();
      if (name == null || name.length() == 0)
      {
         name = "audio";
      }
      name = name.replaceAll("[^A-Za-z0-9._-]", "_");
      return getCacheFolder() + File.separator + Integer.toHexString(from_uri.hashCode()) + "_" + name;
   }

   @Override
   public synchronized void setListener(CacheStoreListener listener)
   {
      this.listener = listener;
   }

   @Override
   public synchronized void setProgress(String from_uri, int progress)
   {
      entry(from_uri).progress = progress;
   }

   @Override
   public void setProgressStatus(String from_uri, int progress, CacheItem.Status status)
   {
      CacheStoreListener notify;
      synchronized (this)
      {
         CacheItem item = entry(from_uri);
         item.progress = progress;
         notify = changeStatus(item, status);
      }
      if (notify != null)
      {
         notify.onStatusChanged(from_uri, status);
      }
   }

   @Override
   public void setStatus(String from_uri, CacheItem.Status status)
   {
      CacheStoreListener notify;
      synchronized (this)
      {
         notify = changeStatus(entry(from_uri), status);
      }
      if (notify != null)
      {
         notify.onStatusChanged(from_uri, status);
      }
   }

   @Override
   public synchronized void setFilePath(String from_uri, String to_path)
   {
      entry(from_uri).filePath = to_path;
   }

   @Override
   public synchronized void setPersisted(String from_uri, boolean persisted)
   {
      entry(from_uri).persisted = persisted;
   }

   /** Sets the status; returns the listener to tell when it changed, else null. */
   private CacheStoreListener changeStatus(CacheItem item, CacheItem.Status status)
   {
      if (item.status == status)
      {
         return null;
      }
      item.status = status;
      return listener;
   }

   private CacheItem entry(String from_uri)
   {
      CacheItem item = items.get(from_uri);
      if (item == null)
      {
         item = new CacheItem();
         items.put(from_uri, item);
      }
      return item;
   }

   /**
    * {"items": {uri: {"status": name, "persisted": bool, "filePath": path, "progress": ms}, ...}}
    */
   synchronized JSONObject toJson() throws JSONException
   {
      JSONObject entries = new JSONObject();
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         CacheItem item = entry.getValue();
         JSONObject json = new JSONObject();
         json.put("status", item.status.name());
         json.put("persisted", item.persisted);
         json.put("filePath", item.filePath);
         json.put("progress", item.progress);
         entries.put(entry.getKey(), json);
      }
      JSONObject result = new JSONObject();
      result.put("items", entries);
      return result;
   }

   /** Reads what toJson writes; an unknown status name throws IllegalArgumentException. */
   static AudioCacheMap fromJson(JSONObject json) throws JSONException
   {
      AudioCacheMap map = new AudioCacheMap();
      JSONObject entries = json.getJSONObject("items");
      Iterator<String> uris = entries.keys();
      while (uris.hasNext())
      {
         String uri = uris.next();
         JSONObject entry = entries.getJSONObject(uri);
         CacheItem item = new CacheItem();
         item.status = CacheItem.Status.valueOf(entry.getString("status"));
         item.persisted = entry.getBoolean("persisted");
         item.filePath = entry.getString("filePath");
         item.progress = entry.getInt("progress");
         map.items.put(uri, item);
      }
      return map;
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public synchronized void writeToParcel(Parcel out, int flags)
   {
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet())
      {
         CacheItem item = entry.getValue();
         out.writeString(entry.getKey());
         out.writeString(item.status.name());
         out.writeInt(item.persisted ? 1 : 0);
         out.writeString(item.filePath);
         out.writeInt(item.progress);
      }
   }

   public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
   {
      @Override
      public AudioCacheMap createFromParcel(Parcel in)
      {
         AudioCacheMap map = new AudioCacheMap();
         int size = in.readInt();
         for (int i = 0; i < size; ++i)
         {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.status = CacheItem.Status.valueOf(in.readString());
            item.persisted = in.readInt() != 0;
            item.filePath = in.readString();
            item.progress = in.readInt();
            map.items.put(uri, item);
         }
         return map;
      }

      @Override
      public AudioCacheMap[] newArray(int size)
      {
         return new AudioCacheMap[size];
      }
   };
}
