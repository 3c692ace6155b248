package com.ixnerio.kambi;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and the play modes. Rows keep their order; shuffle
 * changes only the order in which advance and previous visit them.
 */
public class Playlist
{
   public enum PlaylistMode
   {
      SEQUENTIAL,
      SHUFFLE
   }

   public enum RepeatMode
   {
      OFF,
      ONE_TRACK,
      ALL_TRACKS
   }

   public enum ExpandTrigger
   {
      AUTOMATIC
   }

   public enum AdvanceReason
   {
      MANUAL,
      COMPLETED
   }

   /**
    * Track type whose file is a podcast feed, replaced by the feed's episodes when the list is expanded.
    */
   static final String TYPE_PODCAST = "podcast";
   static final String TYPE_STREAM = "stream";

   /**
    * Time of the last hand-over of a playlist to the player.
    */
   static long timestamp;

   public String id;
   public String name;
   /**
    * Asset folder of the bundled tracks, the part of the id before its first slash.
    */
   public String folder;
   public String title;
   public String annotation;
   public String creator;
   public String image;
   public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
   private final List<AudioItem> items = new ArrayList<AudioItem>();
   private int currentIndex = -1;
   /**
    * Shuffled play order: the row indexes in the order they are played.
    */
   private List<Integer> order;

   static void setTimestamp()
   {
      timestamp = System.currentTimeMillis();
   }

   /**
    * True when an entry of the arrays needs expanding, that is a podcast entry with a feed address.
    */
   static boolean isExpandable(Context context, int typesRes, int filesRes)
   {
      Resources resources = context.getResources();
      String[] types = resources.getStringArray(typesRes);
      String[] files = resources.getStringArray(filesRes);
      for (int i = 0; i < types.length && i < files.length; i++)
      {
         if (TYPE_PODCAST.equalsIgnoreCase(types[i]) && files[i].length() > 0)
         {
            return true;
         }
      }
      return false;
   }

   public int size()
   {
      return items.size();
   }

   public AudioItem getItem(int index)
   {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public AudioItem getCurrentItem()
   {
      return getItem(currentIndex);
   }

   public int getCurrentIndex()
   {
      return currentIndex;
   }

   public void setCurrentIndex(int index)
   {
      currentIndex = index;
   }

   public boolean isValidIndex(int index)
   {
      return index >= 0 && index < items.size();
   }

   public boolean isCurrentIndex(int index)
   {
      return index != -1 && index == currentIndex;
   }

   public String getUriAt(int index)
   {
      AudioItem item = getItem(index);
      return item != null ? item.uri : null;
   }

   public int indexOf(AudioItem item)
   {
      for (int i = 0; i < items.size(); i++)
      {
         if (items.get(i).isSameTrack(item))
         {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String uri)
   {
      for (int i = 0; i < items.size(); i++)
      {
         if (TextUtils.equals(items.get(i).uri, uri))
         {
            return i;
         }
      }
      return -1;
   }

   /**
    * Makes a new random play order.
    */
   public void shuffle()
   {
      order = new ArrayList<Integer>();
      for (int i = 0; i < items.size(); i++)
      {
         order.add(i);
      }
      Collections.shuffle(order);
   }

   /**
    * Row played at the given place of the play order.
    */
   private int rowAt(int place)
   {
      return playlistMode == PlaylistMode.SHUFFLE ? order.get(place) : place;
   }

   /**
    * Place of the current row in the play order, -1 without one.
    */
   private int currentPlace()
   {
      if (playlistMode == PlaylistMode.SHUFFLE)
      {
         if (order == null || order.size() != items.size())
         {
            shuffle();
         }
         return order.indexOf(currentIndex);
      }
      return isValidIndex(currentIndex) ? currentIndex : -1;
   }

   /**
    * Steps back in the play order, from the first track to the last.
    *
    * @return the new current item, or null for an empty list
    */
   public AudioItem previous()
   {
      if (items.isEmpty())
      {
         return null;
      }
      int place = currentPlace() - 1;
      if (place < 0)
      {
         place = items.size() - 1;
      }
      currentIndex = rowAt(place);
      return getCurrentItem();
   }

   /**
    * Steps forward in the play order. A finished track repeats under ONE_TRACK, and the end of the list
    * wraps only under ALL_TRACKS; a manual step always wraps.
    *
    * @return the new current item, or null when playing ends here
    */
   public AudioItem advance(AdvanceReason reason)
   {
      if (items.isEmpty())
      {
         return null;
      }
      if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
      {
         return getCurrentItem();
      }
      int place = currentPlace() + 1;
      if (place >= items.size())
      {
         if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS)
         {
            return null;
         }
         place = 0;
      }
      currentIndex = rowAt(place);
      return getCurrentItem();
   }

   /**
    * The same playlist, whatever its content.
    */
   public boolean sameAs(Playlist other)
   {
      return other != null && (other == this || (id != null && id.equals(other.id)));
   }

   /**
    * The same playlist holding the same tracks in the same rows.
    */
   public boolean isEqualTo(Playlist other)
   {
      if (!sameAs(other) || other.size() != size())
      {
         return false;
      }
      for (int i = 0; i < items.size(); i++)
      {
         if (!TextUtils.equals(getUriAt(i), other.getUriAt(i)))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Builds a playlist from the four resource arrays of a screen. Podcast entries are replaced by the
    * episodes of their feed, read over the network, so expand runs off the main thread when the arrays
    * hold one.
    */
   public static class PlaylistExpander
   {
      public String playlistId;
      public ExpandTrigger expandTrigger = ExpandTrigger.AUTOMATIC;
      public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      /**
       * Class of the screen that shows the playlist.
       */
      public String className;
      public String title;
      public String annotation;
      public String creator;
      public String image;
      private String playlistName;
      private final List<AudioItem> items = new ArrayList<AudioItem>();
      private volatile boolean cancelled;
      private volatile boolean running;
      private volatile boolean building;
      private volatile HttpURLConnection connection;

      public PlaylistExpander(Context context)
      {
         playlistName = context.getString(R.string.app_name);
      }

      public PlaylistExpander(String id, String name)
      {
         playlistId = id;
         playlistName = name;
      }

      public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
      {
         Resources r = context.getResources();
         return expand(r.getStringArray(filesRes), r.getStringArray(titlesRes), r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
      }

      /**
       * Adds one item per entry, the episodes of a podcast entry in its place. A feed that cannot be read
       * adds nothing, so the other entries still play.
       */
      public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         running = true;
         for (int i = 0; i < files.length && !cancelled; i++)
         {
            String type = i < types.length ? types[i] : "";
            String title = i < titles.length ? titles[i] : "";
            String description = i < descriptions.length ? descriptions[i] : "";
            if (TYPE_PODCAST.equalsIgnoreCase(type))
            {
               try
               {
                  readFeed(files[i], title);
               }
               catch (IOException | XmlPullParserException e)
               {
                  e.printStackTrace();
               }
            }
            else
            {
               items.add(new AudioItem(files[i], title, description, TYPE_STREAM.equalsIgnoreCase(type) ? PlayerType.STREAM : PlayerType.FILE));
            }
         }
         running = false;
         return this;
      }

      /**
       * Adds the episodes of an RSS feed: each item with an enclosure, its title and description.
       */
      private void readFeed(String address, String feedTitle) throws IOException, XmlPullParserException
      {
         HttpURLConnection feed = (HttpURLConnection) new URL(address).openConnection();
         connection = feed;
         feed.setConnectTimeout(10000);
         feed.setReadTimeout(10000);
         try
         {
            if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
               throw new IOException("HTTP " + feed.getResponseCode() + " for " + address);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(feed.getInputStream(), null);
            AudioItem episode = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
            {
               String tag = parser.getName();
               if (event == XmlPullParser.START_TAG && "item".equals(tag))
               {
                  episode = new AudioItem(null, "", "", PlayerType.FILE);
                  episode.album = feedTitle;
               }
               else if (event == XmlPullParser.START_TAG && episode != null && "title".equals(tag))
               {
                  episode.title = parser.nextText();
               }
               else if (event == XmlPullParser.START_TAG && episode != null && "description".equals(tag))
               {
                  episode.description = parser.nextText();
               }
               else if (event == XmlPullParser.START_TAG && episode != null && "enclosure".equals(tag))
               {
                  episode.uri = parser.getAttributeValue(null, "url");
               }
               else if (event == XmlPullParser.END_TAG && "item".equals(tag))
               {
                  if (episode != null && episode.uri != null)
                  {
                     items.add(episode);
                  }
                  episode = null;
               }
            }
         }
         finally
         {
            feed.disconnect();
            connection = null;
         }
      }

      public Playlist build()
      {
         building = true;
         Playlist playlist = new Playlist();
         playlist.id = playlistId;
         playlist.name = playlistName;
         if (playlistId != null && playlistId.indexOf('/') > 0)
         {
            playlist.folder = playlistId.substring(0, playlistId.indexOf('/'));
         }
         playlist.playlistMode = playlistMode;
         playlist.repeatMode = repeatMode;
         playlist.title = title;
         playlist.annotation = annotation;
         playlist.creator = creator;
         playlist.image = image;
         playlist.items.addAll(items);
         if (playlistMode == PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
         building = false;
         return playlist;
      }

      /**
       * Stops the expansion, also while it waits on the network.
       */
      public void cancel()
      {
         cancelled = true;
         HttpURLConnection feed = connection;
         if (feed != null)
         {
            feed.disconnect();
         }
      }

      public boolean isCancelled()
      {
         return cancelled;
      }

      public boolean isRunning()
      {
         return running;
      }

      public boolean isBuilding()
      {
         return building;
      }
   }

   /**
    * Reads and writes a playlist as JSON in a file of the app's files folder, with the time it was
    * written.
    */
   public static class PlaylistStore
   {
      public enum StoreState
      {
         IDLE,
         READING,
         WRITING,
         DONE,
         FAILED,
         CANCELLED
      }

      /**
       * Set to CANCELLED from another thread to stop a read.
       */
      public volatile StoreState state = StoreState.IDLE;
      public long timestampMillis;
      private Playlist playlist;

      public PlaylistStore()
      {
      }

      public PlaylistStore(Playlist playlist)
      {
         this.playlist = playlist;
      }

      /**
       * Reads the named file.
       *
       * @throws java.io.FileNotFoundException when there is no such file
       * @throws IOException                   when it cannot be read or is not a playlist
       */
      public void load(Context context, String fileName) throws IOException
      {
         state = StoreState.READING;
         InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try
         {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1 && state != StoreState.CANCELLED; n = in.read(buffer))
            {
               bytes.write(buffer, 0, n);
            }
         }
         finally
         {
            in.close();
         }
         if (state == StoreState.CANCELLED)
         {
            return;
         }
         try
         {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            timestampMillis = json.getLong("timestamp");
            playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.folder = text(json, "folder");
            playlist.title = text(json, "title");
            playlist.annotation = text(json, "annotation");
            playlist.creator = text(json, "creator");
            playlist.image = text(json, "image");
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++)
            {
               JSONObject track = tracks.getJSONObject(i);
               AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"), text(track, "description"), PlayerType.valueOf(track.getString("playerType")));
               item.artist = text(track, "artist");
               item.album = text(track, "album");
               item.year = text(track, "year");
               playlist.items.add(item);
            }
            playlist.currentIndex = json.optInt("currentIndex", -1);
            if (playlist.playlistMode == PlaylistMode.SHUFFLE)
            {
               playlist.shuffle();
            }
         }
         catch (JSONException | IllegalArgumentException e)
         {
            state = StoreState.FAILED;
            throw new IOException(fileName + " is not a playlist", e);
         }
         if (state == StoreState.READING)
         {
            state = StoreState.DONE;
         }
      }

      private static String text(JSONObject json, String key)
      {
         return json.isNull(key) ? null : json.optString(key);
      }

      /**
       * Writes the playlist to the named file, stamped with the current time.
       */
      public void save(Context context, String fileName) throws IOException
      {
         state = StoreState.WRITING;
         try
         {
            JSONObject json = new JSONObject();
            timestampMillis = System.currentTimeMillis();
            json.put("timestamp", timestampMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("annotation", playlist.annotation);
            json.put("creator", playlist.creator);
            json.put("image", playlist.image);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items)
            {
               JSONObject track = new JSONObject();
               track.put("uri", item.uri);
               track.put("title", item.title);
               track.put("description", item.description);
               track.put("artist", item.artist);
               track.put("album", item.album);
               track.put("year", item.year);
               track.put("playerType", item.playerType.name());
               tracks.put(track);
            }
            json.put("items", tracks);
            OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
            try
            {
               out.write(json.toString().getBytes("UTF-8"));
            }
            finally
            {
               out.close();
            }
            state = StoreState.DONE;
         }
         catch (JSONException e)
         {
            state = StoreState.FAILED;
            throw new IOException(e);
         }
      }

      public Playlist toPlaylist(Context context)
      {
         return playlist;
      }

      public boolean hasFailed()
      {
         return state == StoreState.FAILED;
      }

      public boolean isCancelled()
      {
         return state == StoreState.CANCELLED;
      }

      public boolean isReading()
      {
         return state == StoreState.READING;
      }

      public boolean isWriting()
      {
         return state == StoreState.WRITING;
      }
   }
}
