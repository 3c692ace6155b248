package com.ixnerio.kambi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder, a file path, or an
 * http(s) address of a file or a live stream.
 */
public class AudioItem implements Parcelable
{
   public String title;
   public String artist;
   public String album;
   public String year;
   public String uri;
   public String description;
   public PlayerType playerType = PlayerType.FILE;

   public AudioItem()
   {
   }

   public AudioItem(String uri, String title, String description, PlayerType playerType)
   {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.playerType = playerType;
   }

   /**
    * An item with empty texts, which is the same track as no real item.
    */
   static AudioItem empty()
   {
      return new AudioItem("", "", "", PlayerType.FILE);
   }

   boolean isRemote()
   {
      return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
   }

   /**
    * Only a live stream's address is worth showing, since listeners can tune in to it.
    */
   boolean hasDisplayUri()
   {
      return playerType.isStream() && isRemote();
   }

   /**
    * A remote file can be downloaded to the cache; streams and local files cannot.
    */
   boolean isCacheable()
   {
      return isRemote() && !playerType.isStream();
   }

   /**
    * A uri with no scheme that is not an absolute path names a file bundled under the playlist's folder.
    */
   boolean isAsset()
   {
      return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
   }

   /**
    * Path of a bundled item in the assets: under the playlist's folder when it has one.
    */
   String assetPath(String folder)
   {
      return folder == null || folder.length() == 0 ? uri : folder + "/" + uri;
   }

   /**
    * The same track has the same uri and title.
    */
   boolean isSameTrack(AudioItem other)
   {
      return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
   }

   static boolean sameTrack(AudioItem first, AudioItem second)
   {
      return first != null && first.isSameTrack(second);
   }

   @Override
   public int describeContents()
   {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(title);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(uri);
      out.writeString(description);
      out.writeString(playerType.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         AudioItem item = new AudioItem();
         item.title = in.readString();
         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         item.uri = in.readString();
         item.description = in.readString();
         item.playerType = PlayerType.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return new AudioItem[size];
      }
   };
}
