package com.ixnerio.kambi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * The app's player: one MediaPlayer playing the items of the current playlist (bundled assets, files
 * and http(s) files or streams); a remote file whose download is in the cache plays from there.
 * Screens bind to it to read its state and start it with PLAY, PAUSE, STOP, PREV and NEXT intents; it
 * reports changes with broadcasts in category DEFAULT. The playlist's playerState always equals the
 * service's state, and repeat and shuffle are left to the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
   public enum PlaybackState
   {
      Stopped,
      Preparing,
      Playing,
      Paused
   }

   private static final String ACTION_PLAY = "com.ixnerio.kambi.audio.action.PLAY";
   private static final String ACTION_PAUSE = "com.ixnerio.kambi.audio.action.PAUSE";
   private static final String ACTION_STOP = "com.ixnerio.kambi.audio.action.STOP";
   private static final String ACTION_PREV = "com.ixnerio.kambi.audio.action.PREV";
   private static final String ACTION_NEXT = "com.ixnerio.kambi.audio.action.NEXT";
   private static final String EXTRA_TRACK_INDEX = "com.ixnerio.kambi.extra.TRACK_INDEX";

   private static final String BROADCAST_STATE_CHANGED = "com.ixnerio.kambi.broadcast.STATE_CHANGED";
   private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixnerio.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED";
   private static final String BROADCAST_POSITION_CHANGED = "com.ixnerio.kambi.broadcast.POSITION_CHANGED";
   private static final String BROADCAST_TRACK_CHANGED = "com.ixnerio.kambi.broadcast.TRACK_CHANGED";
   private static final String BROADCAST_ERROR = "com.ixnerio.kambi.broadcast.ERROR";
   private static final String EXTRA_STATE = "com.ixnerio.kambi.extra.STATE";
   private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixnerio.kambi.extra.NOW_PLAYING_TEXT";
   private static final String EXTRA_SEEK_POSITION = "com.ixnerio.kambi.extra.SEEK_POSITION";
   private static final String EXTRA_ERROR_MESSAGE = "com.ixnerio.kambi.extra.ERROR_MESSAGE";

   /**
    * The index PLAY uses when its intent has no TRACK_INDEX extra.
    */
   public int startIndex;

   private boolean autoPlay;
   private MediaPlayer player;
   private Playlist playlist;
   /**
    * The item loaded into the player. It can differ from the playlist's current item, since screens
    * move the index of their playlist, which may be this one.
    */
   private volatile AudioItem currentItem;
   // Whether currentItem comes over the network.
   private volatile boolean streaming;
   // Read by a screen's background task as well.
   private volatile PlaybackState state = PlaybackState.Stopped;

   @Override
   public void onCreate()
   {
      super.onCreate();
      player = new MediaPlayer();
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return new ServiceBinder<>(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action))
      {
         play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
      }
      else if (ACTION_PAUSE.equals(action))
      {
         pause();
      }
      else if (ACTION_STOP.equals(action))
      {
         stop();
      }
      else if (ACTION_PREV.equals(action))
      {
         if (playlist != null)
         {
            playItem(playlist.previous());
         }
      }
      else if (ACTION_NEXT.equals(action))
      {
         if (playlist != null)
         {
            playItem(playlist.advance(Playlist.AdvanceReason.MANUAL));
         }
      }
      return START_NOT_STICKY;
   }

   @Override
   public void onDestroy()
   {
      player.release();
      player = null;
      setState(PlaybackState.Stopped);
      super.onDestroy();
   }

   @Override
   public void onPrepared(MediaPlayer mp)
   {
      mp.start();
      setState(PlaybackState.Playing);
   }

   @Override
   public void onCompletion(MediaPlayer mp)
   {
      AudioItem next = null;
      if (playlist != null)
      {
         // The playlist applies repeat (one, all or off) and shuffle.
         next = playlist.advance(Playlist.AdvanceReason.COMPLETED);
      }
      if (next != null)
      {
         load(next);
      }
      else
      {
         player.reset();
         setState(PlaybackState.Stopped);
      }
   }

   @Override
   public boolean onError(MediaPlayer mp, int what, int extra)
   {
      fail();
      // Handled: no completion follows.
      return true;
   }

   /**
    * Plays the playlist's item at index, or its item at startIndex when index is not in the list
    * (a screen whose list has no current track sends -1). A paused track is resumed, and a track
    * already playing or preparing goes on.
    */
   private void play(int index)
   {
      AudioItem item;
      if (playlist == null)
      {
         return;
      }
      if (!playlist.isValidIndex(index))
      {
         index = startIndex;
      }
      item = playlist.getItem(index);
      if (item == null)
      {
         return;
      }
      if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index) && AudioItem.sameTrack(item, currentItem))
      {
         if (state == PlaybackState.Paused)
         {
            player.start();
            setState(PlaybackState.Playing);
         }
         return;
      }
      playlist.setCurrentIndex(index);
      load(item);
   }

   /**
    * Plays an item the playlist has already made current; nothing when there is none.
    */
   private void playItem(AudioItem item)
   {
      if (item != null)
      {
         load(item);
      }
   }

   /**
    * Loads the item into the player and prepares it; onPrepared starts it.
    */
   private void load(AudioItem item)
   {
      // Where the cache keeps a downloaded copy of a remote file.
      String cachedPath = item.isCacheable() ? AudioCacheMap.EMPTY.createFilePath(item.uri) : null;
      player.reset();
      currentItem = item;
      streaming = false;
      try
      {
         if (item.isAsset())
         {
            AssetFileDescriptor fd = getAssets().openFd(item.assetPath(playlist != null ? playlist.folder : null));
            try
            {
               player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            finally
            {
               // The player holds its own duplicate of the descriptor.
               fd.close();
            }
         }
         else if (cachedPath != null && new File(cachedPath).exists())
         {
            // The downloader names a file so only once it is complete.
            player.setDataSource(cachedPath);
         }
         else
         {
            streaming = item.isRemote();
            player.setDataSource(item.uri);
         }
      }
      catch (IOException e)
      {
         fail();
         return;
      }
      setState(PlaybackState.Preparing);
      sendNowPlayingText(getTrackTitle());
      send(new Intent(BROADCAST_TRACK_CHANGED));
      player.prepareAsync();
   }

   private void pause()
   {
      if (state == PlaybackState.Playing)
      {
         player.pause();
         setState(PlaybackState.Paused);
      }
   }

   private void stop()
   {
      player.reset();
      setState(PlaybackState.Stopped);
   }

   /**
    * Ends playback of the current item after a failure and reports it.
    */
   private void fail()
   {
      player.reset();
      setState(PlaybackState.Stopped);
      Intent intent = new Intent(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getTrackTitle()));
      send(intent);
   }

   private void setState(PlaybackState newState)
   {
      state = newState;
      if (playlist != null)
      {
         playlist.playerState = newState;
      }
      Intent intent = new Intent(BROADCAST_STATE_CHANGED);
      intent.putExtra(EXTRA_STATE, newState.name());
      send(intent);
   }

   private void sendNowPlayingText(String text)
   {
      Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
      intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
      send(intent);
   }

   private void send(Intent intent)
   {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
   }

   private boolean isPrepared()
   {
      return state == PlaybackState.Playing || state == PlaybackState.Paused;
   }

   public PlaybackState getPlayerState()
   {
      return state;
   }

   public Playlist getCurrentPlaylist()
   {
      return playlist;
   }

   /**
    * Makes the list the current one. The item being played goes on; the list takes the service's
    * state, and with auto play on the list starts playing at startIndex.
    */
   public void setPlaylist(Playlist newPlaylist)
   {
      playlist = newPlaylist;
      if (playlist != null)
      {
         playlist.playerState = state;
         if (autoPlay)
         {
            play(startIndex);
         }
      }
   }

   public void setAutoPlay(boolean autoPlay)
   {
      this.autoPlay = autoPlay;
   }

   /**
    * The position in ms, or -1 when no track is prepared.
    */
   public int getPosition()
   {
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   /**
    * The duration in ms, or -1 when no track is prepared.
    */
   public int getDuration()
   {
      return isPrepared() ? player.getDuration() : -1;
   }

   public void seekTo(int ms)
   {
      if (isPrepared())
      {
         player.seekTo(ms);
         Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
         intent.putExtra(EXTRA_SEEK_POSITION, ms);
         send(intent);
      }
   }

   public boolean isPlaying()
   {
      return state == PlaybackState.Playing;
   }

   public boolean isPaused()
   {
      return state == PlaybackState.Paused;
   }

   public boolean isPreparing()
   {
      return state == PlaybackState.Preparing;
   }

   /**
    * Whether the current track comes over the network: a live stream, or a remote file that is not
    * in the cache.
    */
   public boolean isStreaming()
   {
      return streaming;
   }

   public boolean hasTrack()
   {
      return currentItem != null;
   }

   public AudioItem getCurrentItem()
   {
      return currentItem;
   }

   /**
    * The current item's title, else its uri, else the no_track text.
    */
   public String getTrackTitle()
   {
      AudioItem item = currentItem;
      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            return item.title;
         }
         if (item.uri != null && item.uri.length() > 0)
         {
            return item.uri;
         }
      }
      return getString(R.string.no_track);
   }

   public Playlist.RepeatMode getRepeatMode()
   {
      return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
   }

   public void setRepeatMode(Playlist.RepeatMode mode)
   {
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
   }

   public Playlist.PlaylistMode getPlaylistMode()
   {
      return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
   }

   public String getPlayAction()
   {
      return ACTION_PLAY;
   }

   public String getPauseAction()
   {
      return ACTION_PAUSE;
   }

   public String getStopAction()
   {
      return ACTION_STOP;
   }

   public String getPrevAction()
   {
      return ACTION_PREV;
   }

   public String getNextAction()
   {
      return ACTION_NEXT;
   }
}
