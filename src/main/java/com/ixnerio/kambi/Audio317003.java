/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous and next buttons,
 * shuffle and repeat indicators, a seek bar and elapsed and total times. Playback runs through a
 * bound AudioService, and cache state comes from a bound AudioCacheService. The playlist is either
 * built here from resource arrays or, when it can be expanded, loaded and expanded by
 * Audio317003_PlaylistManager through started intents, with results returning as broadcasts to
 * PlaylistManagerReceiver. Binding and receiver registration happen in onStart and are undone in
 * onStop, and the service connection reconciles this screen's playlist with the one the service
 * holds. Shuffle and repeat modes persist in shared preferences and are read back on each query. A
 * row's context menu can set the row as a ringtone, notification or alarm sound after permission
 * checks, share it, show its track info in a dialog, or drive the cache.
 */
package com.ixnerio.kambi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the music control buttons and as both the item click and the
 * context menu listener of the list adapter.
 */
public class Audio317003 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
   private static boolean firstRun = true;
   /**
    * Static, so one checker serves every instance; only isParentReachable consults it, to allow
    * up-navigation under the material theme.
    */
   private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
   /** shared preferences holding the playlist and repeat modes */
   private static final String POSITION_SHARED_PREFERENCES = "com.ixnerio.kambi.AudioActivity";
   /**
    * Starts at -1, meaning not yet looked up. onCreate fills it from ThemeNames, and the share
    * actions use it to name the theme when no track text can be built.
    */
   int themeIndex = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Last text given to setTrackTitle. It is saved as StatusText so onCreate can restore the title
    * after recreation, and the service receiver compares it with the no_track string before
    * clearing the title.
    */
   private String statusText;
   private int toolbarColor;
   /**
    * Set only by serviceConnection once the bind completes and cleared in onDestroy, so every use
    * must allow for null while a bind is still pending.
    */
   private AudioService audioService;
   /**
    * Set by cacheConnection; while it is null, cache actions fall back to starting
    * AudioCacheService with an intent instead of calling it directly.
    */
   private AudioCacheService audioCache;
   /**
    * Guards onStop so that unbindService is only called for a cache binding that actually
    * connected.
    */
   private boolean cacheBound;
   /**
    * Sound-type code of a set-as-sound request that is waiting on a permission: 1 ringtone, 2
    * notification, 3 alarm, -1 none. It also serves as the permission request code, which
    * onRequestPermissionsResult maps back to a RingtoneManager type.
    */
   private int pendingSoundType = -1;
   /**
    * Playlist row the waiting request applies to; it is reset to -1 together with pendingSoundType
    * whenever the request is granted, denied or cancelled.
    */
   private int pendingItemIndex = -1;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Created once and reused by showToast, so a new status message replaces the text of the toast
    * on screen rather than queuing another toast.
    */
   private Toast statusToast = null;
   /**
    * Placeholder until applyThemeColor derives the accent from the toolbar theme or the toolbar
    * swatch. It tints the control buttons, the title, the times and any indicator whose mode is
    * on.
    */
   private int accentColor = -536870913;
   /**
    * Tint of the accent against the toolbar theme, used for the shuffle and repeat indicators
    * while their mode is off. It falls back to accentColor when the theme attribute is missing.
    */
   private int dimColor = -536870913;
   /**
    * flag indicating whether we have called bind on the audio service
    */
   private boolean serviceBound = false;
   /**
    * flag indicating whether we are in the process of binding
    */
   private boolean serviceBinding = false;
   /**
    * When true, the next service connection or refreshAdapter call starts track 0 and clears the
    * flag; onCreate resets it to false.
    */
   private boolean pendingPlaylistRefresh;
   /**
    * This flag and the next three gate the context menu entries and their handlers. isVoiceCapable
    * further limits the ringtone entry.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
    */
   private boolean shareMenuVisible = true;
   /**
    * Current phase of the blinking current-time text
    */
   private boolean blinkOn = false;

   /**
    * Whether we're retaining the data for this activity on the next configuration change
    **/
   private boolean retainingConfiguration;
   /**
    * Each receiver is registered in onStart only while its field is null, and it is unregistered
    * and nulled in onStop, so a start and stop cycle never registers one twice.
    */
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private AudioCacheServiceReceiver audioCacheServiceReceiver;
   /**
    * Refresh item from the options menu. It stays null until the menu is created, or when
    * needRefreshAction removed it, and its expanded action view shows that playlist work is in
    * progress.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a showRefreshMenu call made before the menu existed, so onCreateOptionsMenu can
    * replay it. It is saved across recreation as StartProgressWhenActionReady.
    */
   private boolean progressStartWhenReady;
   /**
    * True when the track resources need the playlist manager to expand them. It decides whether
    * onCreate loads through the manager or builds the list directly, and whether onRestart and
    * onStop reload or save the list.
    */
   private boolean playlistExpandable;
   /**
    * Whether the options menu keeps its refresh item. It is set from playlistExpandable on a fresh
    * start and saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * The list the adapter shows. The service connection may swap it for the service's own instance
    * when sameAs matches, and playlist manager broadcasts replace it with the loaded or expanded
    * list.
    */
   private Playlist playlist;
   /**
    * Started each time the cache service connects and cancelled in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   private CacheStore cacheService;
   /**
    * Constructed with the activity on the main thread, so runnables posted to it run on the UI
    * thread; showTrackInfo and the asset error path post dialog work through it.
    */
   private final Handler handler = new Handler();
   /**
    * updateSeekBar looks it up again on every call and onStop nulls it, so the service receiver
    * checks it for null before use.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   /**
    * Cached lookup. playTrackAt and onStop null it so that updateSeekBar fetches the title from
    * the service again.
    */
   private TextView trackTitleView;
   /**
    * Looked up lazily; updatePlayPauseVisibility shows exactly one of playButton and pauseButton.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Display rotation captured at the end of onCreate; it stays -1 if no display was available.
    */
   private int rotation = -1;

   /**
    * Track info
    */
   private View trackInfoView;
   /**
    * True while the track info dialog is up. showTrackInfo sets it, the dialog's OK and cancel
    * clear it, and it is saved so a recreated activity knows the dialog was showing.
    */
   boolean showingTrackInfo;
   /**
    * Vertical scroll of the track info text. It is captured in onSaveInstanceState, restored in
    * onCreate and applied by onPrepareDialog after layout.
    */
   int trackInfoScrollY;
   /**
    * These five strings feed onPrepareDialog, where each null or empty one hides its heading,
    * divider and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched for dialog 3. It is saved as GettingTrackInfo, so a
    * recreated activity knows a fetch was under way and loads the playlist with a zero maximum
    * age.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * isNewTrackInfoHtml compares it with a stream URI to decide whether a stream fetch starts. It
    * is volatile, so a value written on another thread is seen by the UI thread.
    */
   volatile String lastTrackInfoHtml;
   /**
    * The running fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
    * and showTrackInfo nulls it when a result arrives.
    */
   TrackInfoLoader trackInfoTask;
   /**
    * Registered in onStart and unregistered in onStop; it only acts while the service is playing
    * this screen's playlist.
    */
   private AudioServiceReceiver audioServiceReceiver;

   /**
    * Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      // Runs once the bind completes; from here on audioService is usable, and the steps below
      // depend on that.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // We've bound to the service, cast the IBinder and get the service instance
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
         updateSeekBar();
         // Stops the blink timer when the service is already paused, matching what a Paused
         // broadcast does.
         if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
         {
            if (blinkTimer != null)
            {
               blinkTimer.stop();
            }
         }
         // Reconciles this screen's playlist with the service's; a service holding some other,
         // unrelated playlist is left playing it untouched.
         if (playlist != null && audioService != null)
         {
            Playlist currentPlaylist = audioService.getCurrentPlaylist();
            // An empty or missing service playlist takes this screen's list, with start index 0
            // and autoplay off, so nothing plays until the user asks.
            if (currentPlaylist == null || currentPlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            else if (playlist.sameAs(currentPlaylist))
            {
               // An equivalent playlist already in the service is adopted as an instance, so the
               // current index and player state read here match what is playing; the adapter is
               // repointed to it.
               playlist = currentPlaylist;
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(currentPlaylist);
               }
            }
            // A refresh requested while unbound plays the first track now that the service exists.
            if (pendingPlaylistRefresh)
            {
               playTrackAt(0);
               pendingPlaylistRefresh = false;
            }
         }
         // The indicators take their modes from the persisted preferences, not from the service.
         updateShuffleIndicator(getPlaylistMode());
         updateRepeatIndicator(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag is cleared; audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Defines callbacks for service binding, passed to bindService()
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Points the cache service at this screen's cache file, then starts a CacheSyncTask that
      // reconciles cache entries with the playlist and with playback state in the background.
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // We've bound to the cache service, cast the IBinder and get the service instance
         audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
         cacheBound = true;
         audioCache.selectCacheFile("Audio317003_cache.dat");
         cacheSyncTask = new CacheSyncTask();
         // The task reads playlist, audioService and audioCache through this back-reference, so it
         // must be set before execute.
         cacheSyncTask.activity = Audio317003.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         // Clearing the flag makes onStop skip unbinding and lets onStart bind again.
         cacheBound = false;
         cacheService = null;
      }
   };
   /**
    * Blinks the current-time text
    */
   private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
      // Each tick flips the current-time text between visible and invisible and toggles blinkOn;
      // the tick period is whatever RepeatingTimer uses. The service receiver starts the timer on
      // Stopped, Preparing and Playing and stops it on Paused.
      @Override
      public final void run()
      {
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkOn = !blinkOn;
         }
      }
   });
   private Runnable progressRunnable = new Runnable() {
      // Refreshes the seek bar and elapsed time from the service position, where -1 means no
      // position and shows 0:00. It posts itself again after 1000 ms only while the service is
      // playing, so the loop ends by itself once playback stops or pauses.
      @Override
      public final void run()
      {
         int seekPos;
         if (audioService != null && seekBar != null)
         {
            seekPos = audioService.getPosition();
            if (seekPos != -1)
            {
               seekBar.setProgress(seekPos);
               setCurrentTimeText(TimeFormatter.format(seekPos));
            }
            else
            {
               seekBar.setProgress(seekPos);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(this, 1000);
            }
         }
      }
   };

   /**
    * Builds share text for an item: the listening_to string around "title (artist, album, year)",
    * leaving out blank parts, plus the URI when hasDisplayUri allows. Example: title Song, artist
    * Ann, empty album and year 1999 give "Song (Ann, 1999)". Without a title the URI stands alone,
    * and with neither an empty status is formatted.
    */
   private String describeNowPlaying(AudioItem item)
   {
      String status = "";
      String itemTitle;
      String itemArtist;
      String itemAlbum;
      String itemYear;

      if (item != null)
      {
         itemTitle = item.title;
         if (itemTitle != null && itemTitle.length() > 0)
         {
            status = itemTitle;
            itemArtist = item.artist;
            itemAlbum = item.album;
            itemYear = item.year;
            boolean itemArtistDefined = itemArtist != null && itemArtist.length() > 0;
            boolean itemAlbumDefined = itemAlbum != null && itemAlbum.length() > 0;
            boolean itemYearDefined = itemYear != null && itemYear.length() > 0;
            // The parentheses appear only if at least one of the three parts is present, and
            // commas separate only the parts that exist; album Best and year 2001 alone give
            // "(Best, 2001)".
            if (itemArtistDefined || itemAlbumDefined || itemYearDefined)
            {
               status += " (";
               if (itemArtistDefined)
               {
                  status += itemArtist;
                  if (itemAlbumDefined)
                  {
                     status += ", " + itemAlbum;
                  }
                  if (itemYearDefined)
                  {
                     status += ", " + itemYear;
                  }
               }
               else if (itemAlbumDefined)
               {
                  status += itemAlbum;
                  if (itemYearDefined)
                  {
                     status += ", " + itemYear;
                  }
               }
               else if (itemYearDefined)
               {
                  status += itemYear;
               }
               status += ")";
            }
            if (item.hasDisplayUri())
            {
               if (status.length() > 0)
               {
                  status += " ";
               }
               status += item.uri;
            }

         }
         else
         {
            // Without a title, the URI becomes the whole status.
            itemTitle = item.uri;
            if (itemTitle != null && itemTitle.length() > 0)
            {
               status = item.uri;
            }
            else
            {
               status = "";
            }
         }
      }
      return getString(R.string.listening_to, status);

   }

   /**
    * Entry point for setting a row as ringtone (1), notification (2) or alarm (3) once
    * write-settings access is settled. It stores the request as pending, then asks for storage
    * permission, first showing an explanation dialog when Android advises one. If the permission
    * is already held, it calls setAsSound at once with the matching RingtoneManager type and
    * clears the pending request.
    */
   private void requestWriteAndSetSound(int mode, int index)
   {
      pendingSoundType = mode;
      pendingItemIndex = index;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            showChoiceDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener()
                {
                   @Override
                   public final void onClick(DialogInterface dialog, int which)
                   {
                      switch (which)
                      {
                         case DialogInterface.BUTTON_POSITIVE: //User clicked Allow button
                            // The request code is the pending sound type, which
                            // onRequestPermissionsResult turns back into a RingtoneManager type.
                            ActivityCompat.requestPermissions(Audio317003.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                            break;
                         // Deny and any other button drop the pending request, as does cancelling
                         // the dialog below.
                         case DialogInterface.BUTTON_NEGATIVE: //User clicked Deny
                         default:
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                            break;
                      }
                   }
                },
                new DialogInterface.OnCancelListener()
                {
                   @Override
                   public final void onCancel(DialogInterface dialog)
                   {
                      pendingSoundType = -1;
                      pendingItemIndex = -1;
                   }
                });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
         }
      }
      else
      { // we already have permission, go ahead!
         // Maps the 1 to 3 codes to RingtoneManager types; any other mode does nothing but still
         // clears the pending request.
         switch (mode)
         {
            case 1:
               setAsSound(index, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               setAsSound(index, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         pendingSoundType = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Asks Audio317003_PlaylistManager to load the saved JSON playlist, passing ms as the maximum
    * age. onCreate passes 0 or 86400000 ms (24 hours), and onRestart passes 86400000.
    * PlaylistManagerReceiver handles the manager's loaded and not-loaded broadcasts.
    */
   private void loadPlaylistIfStale(long ms)
   {
      Intent loadIntent = new Intent("com.ixnerio.kambi.Audio317003.PlaylistManager.action.LOAD", null, this, Audio317003_PlaylistManager.class);
      loadIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", "Audio317003_playlist.json");
      loadIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
      startService(loadIntent);
   }

   /**
    * Delivers a fetch result to the UI. It clears the task and the pending item at once, then on
    * the handler's thread removes progress dialog 3, fills the trackInfo fields and shows dialog
    * 2, whose onPrepareDialog puts them on screen.
    */
   void showTrackInfo(final AudioItem item, final AudioItemResult result)
   {
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public final void run()
            {
               removeDialog(3);
               // A null result, or the object AudioItemResult.empty() returns (compared by
               // reference), shows only the title and the description.
               if (result != null && result != AudioItemResult.empty())
               {
                  String newLine = System.getProperty("line.separator");
                  // A non-empty stream name goes under the title after a blank line: title Jazz
                  // and stream name Jazz Live give "Jazz", two line separators, then "Jazz Live".
                  if (result.getStreamName().length() > 0)
                  {
                     trackInfoTitle = item.title + newLine + newLine + result.getStreamName();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  // Five lines: online or offline depending on whether onlineStatus is non-zero,
                  // then current and unique listeners, peak listeners, maximum listeners and
                  // bitrate.
                  trackInfoShoutcast = (result.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                       getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                       getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                       getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                       getString(R.string.metadata_bitrate, result.bitrate);
               }
               else
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are never filled here, so onPrepareDialog hides those
               // sections.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // The new dialog opens scrolled to the top.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewTrackInfoHtml(item.uri);
            }
         });
      }
   }

   /**
    * Applies a shuffle mode to both this screen's playlist and the service's, persists it as
    * PLAYLIST_MODE and optionally shows a toast. The options menu passes null, so no toast
    * appears; the indicator button passes a message.
    */
   private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
   {
      Playlist currentPlaylist;
      if (playlist != null)
      {
         playlist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      if (audioService != null)
      {
         currentPlaylist = audioService.getCurrentPlaylist();
      }
      else
      {
         currentPlaylist = null;
      }
      if (currentPlaylist != null)
      {
         currentPlaylist.playlistMode = mode;
         if (mode == Playlist.PlaylistMode.SHUFFLE)
         {
            // When the service holds the same list (isEqualTo), that list was already shuffled
            // above, and shuffling it again would reorder it a second time.
            if (playlist == null || !currentPlaylist.isEqualTo(playlist))
            {
               currentPlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      // commit writes synchronously, so getPlaylistMode reads the new value straight after.
      SharedPreferences prefs = getSharedPreferences(POSITION_SHARED_PREFERENCES, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * Shuffle on tints the icon with the accent colour; off and any other mode restore the default
    * icon and dim it.
    */
   private void updateShuffleIndicator(Playlist.PlaylistMode mode)
   {
      ImageButton imageButton;
      imageButton = findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         switch (mode)
         {
            case SHUFFLE:
               imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case SEQUENTIAL:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Follows the same pattern as setShuffleMode for repeat: service, local playlist, indicator,
    * the REPEAT_MODE preference, then an optional toast. The service receives the mode through its
    * own setter rather than through a playlist field.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences prefs = getSharedPreferences(POSITION_SHARED_PREFERENCES, MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastMessage != null && toastMessage.length() > 0)
      {
         showToast(toastMessage);
      }
   }

   /**
    * One-track repeat shows the repeat-one icon. All-tracks and off both use the plain repeat
    * icon, accented or dimmed.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView imageView;
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         switch (mode)
         {
            case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;
            case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The same click listener serves OK and Cancel and tells them apart by the button constant; the
    * cancel listener covers back-press or a tap outside the dialog.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener clicked, DialogInterface.OnCancelListener cancel)
   {
      AlertDialog.Builder builder;
      AlertDialog dialog;

      // Build the dialog and set up the button click handlers
      builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
             .setPositiveButton(android.R.string.ok, clicked)
             .setNegativeButton(android.R.string.cancel, clicked)
             .setOnCancelListener(cancel);
      dialog = builder.create();
      dialog.show();
   }

   /**
    * The pause button replaces play only when playing is true and the service is on this screen's
    * playlist; playing true while another playlist plays leaves play visible. Both buttons are
    * looked up on first use.
    */
   private void updatePlayPauseVisibility(boolean playing)
   {
      boolean hidePlay;

      hidePlay = playing && isPlayingCurrentPlaylist();
      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (hidePlay)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (hidePlay)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Resets the stored scroll so the next track info dialog starts at the top.
    */
   void prepareTrackInfo()
   {
      trackInfoScrollY = 0;
   }

   /**
    * Checks whether the given id differs from lastTrackInfoHtml.
    *
    * @param id id of track
    * @return true if id is non-null and differs from lastTrackInfoHtml, false otherwise
    */
   private boolean isNewTrackInfoHtml(String id)
   {
      return id != null && !id.equals(lastTrackInfoHtml);
   }

   /**
    * Shows a dialog explaining the write-settings need. OK opens the system write-settings screen
    * for this package with request code 50, which onActivityResult matches to resume the pending
    * request.
    */
   private void requestWriteSettingsPermission(int mode, int index)
   {
      pendingSoundType = mode;
      pendingItemIndex = index;
      showChoiceDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener()
          {
             @Override
             public final void onClick(DialogInterface dialog, int which)
             {
                Intent action;
                switch (which)
                {
                   case DialogInterface.BUTTON_POSITIVE: //User clicked Allow button
                      action = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                      action.setData(Uri.parse("package:com.ixnerio.kambi"));
                      startActivityForResult(action, 50);
                      break;
                   case DialogInterface.BUTTON_NEGATIVE: //User clicked Deny
                   default:
                      pendingSoundType = -1;
                      pendingItemIndex = -1;
                      break;
                }
             }
          },
          new DialogInterface.OnCancelListener()
          {
             @Override
             public final void onCancel(DialogInterface dialog)
             {
                pendingSoundType = -1;
                pendingItemIndex = -1;
             }
          });
   }

   /**
    * Hands the given playlist to the audio service, keeping the current track where possible.
    *
    * @param newPlaylist playlist to hand to the service
    */
   private void syncPlaylistWithService(Playlist newPlaylist)
   {
      Playlist servicePlaylist;
      AudioItem mediaItem;
      int currentIndex;

      if (audioService != null && newPlaylist != null)
      {
         servicePlaylist = audioService.getCurrentPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.setTimestamp();
            // When the service's playlist isEqualTo the field playlist, only the player state is
            // copied. Otherwise the service must hold a playlist equivalent to newPlaylist, or
            // this returns without touching the service.
            if (!servicePlaylist.isEqualTo(playlist))
            {
               if (!servicePlaylist.sameAs(newPlaylist))
               {
                  return;
               }
               // check to see if the media item matches
               currentIndex = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if its item is still the track playing.
               // Otherwise the playing item is looked up in the new list, first as an item, then
               // by URI; if the service plays URI X and the new list holds X at row 5, row 5
               // becomes current.
               if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
               {
                  mediaItem = audioService.getCurrentItem();
                  if (mediaItem != null)
                  {
                     currentIndex = newPlaylist.indexOf(mediaItem);
                     if (currentIndex == -1)
                     {
                        // match based on the media URI
                        currentIndex = newPlaylist.indexOfUri(mediaItem.uri);
                     }
                  }
                  else
                  {
                     currentIndex = -1;
                  }
               }
               // An index of -1, or one outside the list, leaves the new playlist's index as it
               // was.
               if (newPlaylist.isValidIndex(currentIndex))
               {
                  newPlaylist.setCurrentIndex(currentIndex);
               }
            }
            // The new list inherits the service's player state so the list can show what is
            // playing.
            newPlaylist.playerState = audioService.getPlayerState();
         }
         // The playlist is handed over, with start index 0, even when the service had none.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Empty messages are ignored, and the single toast is reused, so rapid changes show only the
    * latest text.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (statusToast == null)
         {
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (statusToast != null)
         {
            statusToast.setText(message);
            statusToast.show();
         }
      }
   }

   /**
    * Derives accentColor and dimColor, then tints the controls. A seed of -1 takes the accent from
    * the toolbar theme attribute and keeps the previous accent if that attribute resolves to 0;
    * any other seed is the accent itself. dimColor is the theme's tint of the accent, or the
    * accent itself when there is no theme.
    */
   private void applyThemeColor(int seedColor)
   {
      int themeResId;
      if (seedColor == -1)
      {
         themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (themeResId != 0)
         {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeResId));
         }
      }
      else
      {
         accentColor = seedColor;
      }
      dimColor = accentColor;
      themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
         dimColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, themeResId), accentColor);
      }
      // tint the music controls
      ImageView imageView;
      // Play, pause, prev, next, the title and both time texts take the accent. The two indicators
      // take the dim colour, which updateShuffleIndicator and updateRepeatIndicator later replace
      // with the accent when a mode is on.
      imageView = findViewById(R.id.play);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.pause);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView;
      textView = findViewById(R.id.track_title);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
      textView = findViewById(R.id.time_current);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
      imageView = findViewById(R.id.prev);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.next);
      if (imageView != null)
      {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_shuffle);
      if (imageView != null)
      {
         imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = findViewById(R.id.indicator_repeat);
      if (imageView != null)
      {
         imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
      }
      textView = findViewById(R.id.time_total);
      if (textView != null)
      {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * Hands one playlist row to SetRingtoneService as the given RingtoneManager type. It refuses
    * with a toast when external storage is not mounted, there is no playlist or valid item, the
    * item is a live stream, or a ringtone is requested on a device whose phone type is NONE.
    */
   private void setAsSound(int index, int mode)
   {
      String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state))
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }
            if (item != null)
            {
               if (item.playerType.isStream())
               {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
               }
               else
               {
                  if (!isVoiceCapable() && mode == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // The item, its playlist folder and the type travel as intent extras to the
                     // service.
                     Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                     ringtoneService.putExtra("com.ixnerio.kambi.SetRingtoneService.AUDIO_ITEM", item);
                     ringtoneService.putExtra("com.ixnerio.kambi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     ringtoneService.putExtra("com.ixnerio.kambi.SetRingtoneService.RINGTONE_TYPE", mode);
                     startService(ringtoneService);
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Finds the total-time view on first use; a missing view is skipped.
    */
   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null)
      {
         totalTimeView = findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(timeText);
      }
   }

   /**
    * Selects and plays a row. It marks the row current, reads the item from the adapter, hands the
    * whole playlist to the service with autoplay off, then starts the service's play action with
    * the row index. Without an adapter item or a service, only the index changes.
    */
   private void playTrackAt(int index)
   {
      final Intent playIntent;
      AudioItem item;
      AudioListAdapter adapter;

      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }
      adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
         item = (AudioItem) adapter.getItem(index);
      }
      else
      {
         item = null;
      }
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.ixnerio.kambi.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar load the new track's
            // title.
            trackTitleView = null;
            // If not yet bound, the play intent also serves for binding, and the connection
            // callback updates the seek bar; otherwise the seek bar is updated now.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateSeekBar();
            }

         }
      }
   }

   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
      {
         currentTimeView = findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(timeText);
      }
   }

   /**
    * Returns "audio_event", built at runtime from "Audio".
    */
   private static String buildEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Takes RingtoneManager types, not the 1 to 3 menu codes. Any other value throws
    * IllegalArgumentException, so setAsSound must be passed TYPE_RINGTONE, TYPE_NOTIFICATION or
    * TYPE_ALARM.
    */
   private String getSoundTypeName(int mode)
   {
      switch (mode)
      {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
         default:
            throw new IllegalArgumentException("Invalid type: " + mode);
      }
   }

   /**
    * Stores the text in statusText even when the view is missing, so it is still saved across
    * recreation.
    */
   private void setTrackTitle(String trackTitle)
   {
      statusText = trackTitle;
      if (trackTitleView == null)
      {
         trackTitleView = findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(trackTitle);
      }
   }

   /**
    * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
    * carrying only the id, modes and class name is registered with the manager first; the intent
    * then names the resource arrays and the JSON file and asks for a save afterwards. The refresh
    * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
    */
   private void expandPlaylist()
   {
      Intent expandIntent = new Intent("com.ixnerio.kambi.Audio317003.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317003_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio317003/playlist_798117_702461_317003";
      expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
      expander.playlistMode = getPlaylistMode();
      expander.repeatMode = getRepeatMode();
      expander.className = getClass().getName();
      // The manager receives this skeleton playlist through its static setter, not through the
      // intent.
      Audio317003_PlaylistManager.setCurrentPlaylist(expander.build());
      // set resource ids for playlist building
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317003_track_files);
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317003_track_titles);
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317003_track_descriptions);
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317003_track_types);
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", "Audio317003_playlist.json");
      expandIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      // start service to expand playlist
      startService(expandIntent);
      showRefreshMenu();
   }

   /**
    * Binds the current playlist to the list, creating the adapter on the first call with this
    * activity as click and context-menu listener, then restores the saved scroll row. A pending
    * refresh then plays track 0 if the service is preparing, or is paused on a different playlist,
    * and clears the flag.
    */
   void refreshAdapter()
   {
      int listScrollIndex;
      SharedPreferences prefs;

      if (recyclerView != null)
      {
         if (recyclerView.getAdapter() == null)
         {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317003));
         }
         else
         {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }
         // restore list state
         prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            // Reads from getPreferences, this activity's private file, separate from
            // POSITION_SHARED_PREFERENCES; savePosition writes listIndex there, and the default is
            // row 0.
            listScrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
               layoutManager.scrollToPosition(listScrollIndex);
            }
         }
         if (pendingPlaylistRefresh && playlist != null && audioService != null)
         {
            boolean playing = playlist.sameAs(audioService.getCurrentPlaylist());
            if (audioService.isPreparing() || (audioService.isPaused() && !playing))
            {
               playTrackAt(0);
            }
            pendingPlaylistRefresh = false;
         }
      }
   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when never set; an unknown stored name makes valueOf
    * throw IllegalArgumentException. The playlist, service and OFF fallbacks run only when no
    * preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      SharedPreferences prefs;
      Playlist.RepeatMode mode;
      mode = null;
      prefs = getSharedPreferences(POSITION_SHARED_PREFERENCES, MODE_PRIVATE);
      if (prefs != null)
      {
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf behaviour and the same
    * fallback chain as getRepeatMode.
    */
   private Playlist.PlaylistMode getPlaylistMode()
   {
      SharedPreferences prefs;
      Playlist.PlaylistMode mode;
      mode = null;
      prefs = getSharedPreferences(POSITION_SHARED_PREFERENCES, MODE_PRIVATE);
      if (prefs != null)
      {
         mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.playlistMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getPlaylistMode();
         }
         else
         {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * Saves the first fully visible row, or 0 when no row is fully visible (-1), together with the
    * playlist's player state and current index, to the activity's private preferences;
    * refreshAdapter reads listIndex back.
    */
   private void savePosition()
   {
      SharedPreferences prefs;
      int listIndex;
      if (layoutManager != null)
      {
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
         {
            listIndex = 0;
         }
         prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   /**
    * True only when the service is bound and holds a playlist equivalent to this screen's. Play
    * and pause visibility, seek-bar enabling, prev and next routing and the service receiver all
    * depend on it.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return audioService != null &&
             playlist != null &&
             playlist.sameAs(audioService.getCurrentPlaylist());
   }

   /**
    * Below API level M there is no runtime write-settings grant, so access counts as granted.
    */
   private boolean canWriteSettings()
   {
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }

   /**
    * Treats a missing TelephonyManager as voice-capable; only a phone type of NONE counts as no
    * voice.
    */
   private boolean isVoiceCapable()
   {
      TelephonyManager tm;
      tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Expanding the refresh item's action view shows progress. Before the options menu exists, the
    * request is remembered in progressStartWhenReady instead.
    */
   private void showRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         progressStartWhenReady = false;
      }
      else
      {
         progressStartWhenReady = true;
      }
   }

   /**
    * Also clears the remembered request, so a menu created later does not show a stale spinner.
    */
   void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressStartWhenReady = false;
   }

   /**
    * Re-finds the seek bar and enables it only while the service plays this screen's playlist.
    * With a track loaded, it sets max to the duration, shows position and total (0:00 for -1),
    * fills the title if the view is not cached, and starts progressRunnable while playing.
    */
   private void updateSeekBar()
   {
      seekBar = findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               seekBar.setMax(audioService.getDuration());
               int seekPos;
               int duration;
               if (trackTitleView == null)
               {
                  setTrackTitle(audioService.getTrackTitle());
               }
               seekPos = audioService.getPosition();
               if (seekPos != -1)
               {
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               duration = audioService.getDuration();
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  // update the progress bar
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            // The listener is installed on each call. Only user changes seek, and they seek on
            // every progress change while dragging, not only at release; when another playlist is
            // playing, only the time text follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onStartTrackingTouch(SeekBar seekBar)
               {

               }

               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
         }
         else
         {
            // With no service, or another playlist playing, the bar is disabled and keeps its last
            // values.
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Asks the playlist manager to write the current playlist to the JSON file. The playlist goes
    * through the manager's static setter, and the intent only names the file.
    */
   private void savePlaylist()
   {
      Intent saveIntent = new Intent("com.ixnerio.kambi.Audio317003.PlaylistManager.action.SAVE", null, this, Audio317003_PlaylistManager.class);
      saveIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", "Audio317003_playlist.json");
      Audio317003_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * ItemClickListener
    *
    * @param index index of clicked item
    */
   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes are ignored, for example -1 from indexOfUri in AudioCacheServiceReceiver
      // when a URI is not in the list.
      if (index >= 0)
      {
         playTrackAt(index);
         buildEventName();
         getActivityTitleForAnalytics();
      }
   }

   /**
    * Called when the user presses and holds the view
    *
    * @param menu  menu
    * @param index index of item for which to show context menu
    */
   @Override
   public final void onItemContextMenu(ContextMenu menu, int index) {
      // Builds the row's long-press menu. Each entry's group id names the action (1 ringtone, 2
      // notification, 3 alarm, 4 share, 6 track info, 11 to 19 cache actions), and its item id
      // carries the row index that onContextItemSelected reads back. Nothing is added for an
      // invalid index.
      AudioItem item;
      if (playlist != null && playlist.isValidIndex(index)) {
         item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row has an item.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isVoiceCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
         // The cache entries of groups 11 to 19, each offered only where its handler acts.
         if (item != null && item.isCacheable()) {
            // current means the service holds this playlist and this row is its current track;
            // pause and stop are offered only then.
            boolean current = audioService != null && playlist.sameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(index);
            menu.add(11, index, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_queue_download);
            // Cancel appears only while the bound cache reports the row as downloading.
            if (audioCache != null && audioCache.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
               menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            menu.add(15, index, 0, R.string.audio_context_menu_play_and_cache);
            if (current) {
               menu.add(16, index, 0, R.string.audio_context_menu_pause);
               menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Reset progress needs either the current track or both services bound, matching the
            // cases its handler acts on.
            if (current || (audioService != null && audioCache != null)) {
               menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
            }
            // With the cache service unbound its state is unknown, so removal is offered anyway,
            // and the handler sends a delete intent instead.
            if (audioCache == null || audioCache.isCached(item.uri)) {
               menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
            }
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      // Title reported for analytics, the same string used as the toolbar title.
      return getString(R.string.Audio317003_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   /**
    * The window color is not handled by this activity.
    *
    * @return false
    */
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // Class names of the parent activities, read from the activity_000_classes array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected boolean isParentReachable()
   {
      // Up-navigation to the parent is allowed only under the material theme.
      return (themeChecker.isTheme(this, "material"));
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   /**
    * Called after we return from the write-settings screen
    *
    * @param requestCode requestCode
    * @param resultCode  resultCode
    * @param intent      intent data
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // Request code 50 comes back from the write-settings screen opened by
      // requestWriteSettingsPermission. If the grant is now present and a request is pending, the
      // flow moves on to the storage permission step; otherwise the pending request is dropped.
      switch (requestCode)
      {
         case 50:
            if (canWriteSettings())
            {
               // check for pending request
               if (pendingSoundType != -1 && pendingItemIndex != -1)
               {
                  requestWriteAndSetSound(pendingSoundType, pendingItemIndex);
               }
            }
            else
            {
               pendingSoundType = -1;
               pendingItemIndex = -1;
            }
            break;
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * onBackPressed
    * <p/>
    * Go to prior activity
    */
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Called when the view is clicked
    *
    * @param view the view which was clicked
    */
   @Override
   public void onClick(View view)
   {
      // Dispatches the music control buttons. Play, pause and stop need a bound service. Prev and
      // next go through the service only when it plays this playlist; otherwise they only move the
      // local selection and redraw the list, without playing anything.
      if (view != null)
      {
         final int viewId = view.getId();
         final Intent intent;
         RecyclerView.Adapter adapter;

         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               // Play hands over the playlist first, so the track index in the intent refers to
               // this list; without a playlist, index 0 is sent.
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.ixnerio.kambi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ixnerio.kambi.extra.PLAYER_TYPE", 0);
               startService(intent);
               buildEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            if (isPlayingCurrentPlaylist())
            {
               intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.previous();
               adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingCurrentPlaylist())
            {
               intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (viewId == R.id.indicator_shuffle)
         {
            // The shuffle button toggles between the two modes as read from preferences.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat)
         {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * onContextItemSelected
    * <p/>
    * Handles item selections
    *
    * @param item menu item
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // Handles the row context menu. The group id selects the action and the item id is the row
      // index set by onItemContextMenu; an item id of -1 skips every action. Unknown groups fall
      // through to the superclass.
      boolean handled = false;
      int menuItemIndex = item.getItemId();
      AudioItem audioItem;

      if (menuItemIndex != -1)
      {
         switch (item.getGroupId())
         {
            case 1: // ringtone
               if (ringtoneEnabled)
               {
                  // Write-settings access is checked first. Without it the system settings screen
                  // opens and the flow resumes in onActivityResult; cases 2 and 3 follow the same
                  // path.
                  if (canWriteSettings())
                  {
                     requestWriteAndSetSound(1, menuItemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(1, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case 2: // notification sound
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestWriteAndSetSound(2, menuItemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(2, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case 3: // alarm sound
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestWriteAndSetSound(3, menuItemIndex);
                  }
                  else
                  {
                     requestWriteSettingsPermission(3, menuItemIndex);
                  }
               }
               handled = true;
               break;
            case 4: // share
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  String status = "";
                  if (playlist != null)
                  {
                     audioItem = playlist.getItem(menuItemIndex);
                     if (audioItem != null)
                     {
                        // Share text comes from describeNowPlaying and falls back to the theme
                        // name.
                        status = describeNowPlaying(audioItem);
                        if (status.length() == 0)
                        {
                           status = getString(R.string.listening_to, ThemeNames.getThemeName(this, themeIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
               handled = true;
               break;
            case 6: // track info
               if (playlist != null)
               {
                  audioItem = playlist.getItem(menuItemIndex);
                  if (audioItem != null)
                  {
                     audioItem.playerType.isStream();
                     // Dialog 3 is the progress dialog, and its onPrepareDialog starts the fetch
                     // for pendingTrackInfoItem.
                     pendingTrackInfoItem = audioItem;
                     showDialog(3);
                  }
               }
               handled = true;
               break;
            case 11: // cache and play
               if (playlist != null)
               {
                  audioItem = playlist.getItem(menuItemIndex);
                  // Streams and non-cacheable items are skipped even if the menu entry was shown.
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream())
                  {
                     Intent cacheIntent;
                     // A bound cache is asked directly with autoplay true. Otherwise a DOWNLOAD
                     // intent carries AUTOPLAY, and AudioCacheServiceReceiver plays the row when a
                     // broadcast carries AUTOPLAY true.
                     if (audioCache != null)
                     {
                        audioCache.startDownload(audioItem.uri, false, true);
                     }
                     else
                     {
                        cacheIntent = new Intent("com.ixnerio.kambi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.ixnerio.kambi.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.ixnerio.kambi.extra.AUTOPLAY", true);
                        startService(cacheIntent);
                     }
                     buildEventName();
                     getActivityTitleForAnalytics();
                  }
               }
               handled = true;
               break;
            case 12: // queue download
               if (playlist != null)
               {
                  audioItem = playlist.getItem(menuItemIndex);
                  if (audioItem != null && audioItem.isCacheable() && !audioItem.playerType.isStream())
                  {
                     // Same as cache-and-play but with autoplay false, so the download is only
                     // started or queued.
                     if (audioCache != null)
                     {
                        audioCache.startDownload(audioItem.uri, false, false);
                     }
                     else
                     {
                        Intent queueIntent = new Intent("com.ixnerio.kambi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.ixnerio.kambi.extra.FROM_URI", audioItem.uri);
                        queueIntent.putExtra("com.ixnerio.kambi.extra.AUTOPLAY", false);
                        startService(queueIntent);
                     }
                  }
               }
               handled = true;
               break;
            case 13: // cancel download
               // Cancel needs the bound cache; there is no intent fallback.
               if (playlist != null && audioCache != null)
               {
                  audioItem = playlist.getItem(menuItemIndex);
                  if (audioItem != null)
                  {
                     audioCache.cancelDownload(audioItem.uri);
                  }
               }
               handled = true;
               break;
            case 14: // play
               // Play and play-and-cache both start the row through playTrackAt.
               playTrackAt(menuItemIndex);
               handled = true;
               buildEventName();
               getActivityTitleForAnalytics();
               break;
            case 15: // play and cache
               playTrackAt(menuItemIndex);
               handled = true;
               buildEventName();
               getActivityTitleForAnalytics();
               break;
            case 16: // pause
               if (audioService != null && playlist != null)
               {
                  // The row is checked again because the menu may be stale; only the service's
                  // current track is paused or stopped.
                  if (playlist.sameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(pauseIntent);
                  }
               }
               handled = true;
               break;
            case 17: // stop
               if (audioService != null && playlist != null)
               {
                  if (playlist.sameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(stopIntent);
                  }
               }
               handled = true;
               break;
            case 18: // reset progress
               if (audioService != null && playlist != null)
               {
                  boolean updated = false;
                  // For the playing track, the service seeks to 0 and any stored cache progress is
                  // zeroed. For other rows only the cache progress is reset, which needs the cache
                  // bound. The list is redrawn when anything changed.
                  if (playlist.sameAs(audioService.getCurrentPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                  {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (audioCache != null)
                     {
                        audioCache.setProgress(playlist.getUriAt(menuItemIndex), 0);
                     }
                     updated = true;
                  }
                  else if (audioCache != null)
                  {
                     audioCache.setProgress(playlist.getUriAt(menuItemIndex), 0);
                     updated = true;
                  }
                  if (updated)
                  {
                     // refresh the display
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               handled = true;
               break;
            case 19: // remove from cache
               if (playlist != null)
               {
                  audioItem = playlist.getItem(menuItemIndex);
                  if (audioItem != null)
                  {
                     // A bound cache deletes the entry directly; otherwise a DELETE intent starts
                     // the cache service to do it.
                     if (audioCache != null)
                     {
                        audioCache.deleteCached(audioItem.uri);
                     }
                     else
                     {
                        Intent deleteIntent = new Intent("com.ixnerio.kambi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.ixnerio.kambi.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }
                  }
               }
               handled = true;
               break;
         }
      }
      if (!handled)
      {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Called when the activity is first created.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Sets up the controls and the list, restores track info state, then obtains the playlist.
      // An expandable playlist goes through the playlist manager, unless it is already loading; a
      // plain one is built from the resource arrays and shown at once. Volume keys, ads, rotation
      // and colours are set last.
      ViewStub viewStub;
      View musicControls;
      Display display;
      boolean gettingTrackInfo;

      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio317003_activity_title);
      // set up music controls
      viewStub = findViewById(R.id.music_controls);
      if (viewStub != null)
      {
         // The stub inflates music_controls, and NO_ID keeps the inflated root's own id instead of
         // replacing it.
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);
         musicControls = viewStub.inflate();
         if (musicControls == null)
         {
            viewStub.setVisibility(View.GONE);
         }
      }
      if (playButton == null)
      {
         playButton = findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      ImageButton imageButton;
      imageButton = findViewById(R.id.prev);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.next);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.indicator_shuffle);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }
      imageButton = findViewById(R.id.indicator_repeat);
      if (imageButton != null)
      {
         imageButton.setOnClickListener(this);
      }

      recyclerView = findViewById(R.id.recycler);
      // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Looked up only once per instance.
      if (themeIndex == -1)
      {
         themeIndex = ThemeNames.getThemeIndex(this);
      }
      gettingTrackInfo = false;
      // The keys read here must match those written in onSaveInstanceState.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
         // A saved pending item means a fetch was interrupted; gettingTrackInfo then makes the
         // playlist load with a zero maximum age.
         pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackInfoItem != null)
         {
            gettingTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressStartWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      pendingPlaylistRefresh = false;
      // While the manager is still loading, no new load starts. A fresh start still computes
      // expandability, and a running expansion shows the spinner.
      if (Audio317003_PlaylistManager.isLoading(this))
      {
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317003_track_types, R.array.Audio317003_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio317003_PlaylistManager.isExpanding(this))
         {
            showRefreshMenu();
         }
      }
      else
      {
         // When nothing is loading, expandable resources go through the manager, with a 0 age when
         // track info was open or being fetched and one day otherwise. A plain playlist is built
         // here from the four resource arrays with the persisted modes and shown immediately.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio317003_track_types, R.array.Audio317003_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            // refresh if we're not showing track info and there isn't a media item being loaded
            loadPlaylistIfStale(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
         }
         else
         {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.playlistId = "Audio317003/playlist_798117_702461_317003";
            expander = expander.withResources(this, R.array.Audio317003_track_files, R.array.Audio317003_track_titles,
                                              R.array.Audio317003_track_descriptions, R.array.Audio317003_track_types);
            expander.expandTrigger = Playlist.ExpandTrigger.AUTOMATIC;
            expander.playlistMode = getPlaylistMode();
            expander.repeatMode = getRepeatMode();
            expander.className = getClass().getName();
            playlist = expander.build();
            refreshAdapter();
         }
      }

      // This activity will play audio, so volume keys will control music volume.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Get the AdView from the layout and load a request
      AdLoader.load(this, findViewById(R.id.contentAdLayout));

      WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
      display = windowService.getDefaultDisplay();
      if (display != null)
      {
         rotation = display.getRotation();
      }
      // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
      // swatch.
      applyThemeColor(-1);
   }

   /**
    * Managed dialogs: id 2 is the track info view and id 3 the indeterminate progress shown while
    * info is fetched. Android calls this once per id until removeDialog, and calls onPrepareDialog
    * before every show.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
         case 2: // showTrackInfo
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog =
                new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(DialogInterface dialogInterface, int which)
                       {
                          // OK and cancel both mark the dialog closed, so saved state no longer
                          // reports it as showing.
                          showingTrackInfo = false;
                       }
                    }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialogInterface)
                       {
                          showingTrackInfo = false;
                       }
                    }
                    )
                    .create();
            break;
         case 3: // request for audioItem Bad7 data
            ProgressDialog progressDialog =
                new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialogInterface)
               {
                  // Cancelling the progress stops the fetch and drops the dialog, so the next show
                  // creates a fresh one; a cancel with no task running leaves everything as it is.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     pendingTrackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }
      return dialog;
   }

   /**
    * Standard Android menu handler for options menu.
    *
    * @param menu The options menu in which you place your items.
    * @return You must return true for the menu to be displayed.
    * @see #onPrepareOptionsMenu
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflates the list menu, then pins share to the toolbar when shareMenuVisible or removes
      // it, and keeps refresh only when needRefreshAction. A spinner requested earlier is replayed
      // now that the refresh item exists.
      MenuInflater inflater;
      MenuItem menuItem;

      inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuVisible)
      {
         menuItem = menu.findItem(R.id.share);
         if (menuItem != null)
         {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null)
            {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressStartWhenReady)
         {
            showRefreshMenu();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   protected void onDestroy()
   {
      // Cancels an outstanding fetch and stops blinking. The service reference is dropped here,
      // while unbinding happens in onStop.
      super.onDestroy();
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      pendingTrackInfoItem = null;
      audioService = null;
      if (blinkTimer != null)
      {
         blinkTimer.stop();
      }
   }

   /**
    * Standard Android menu handler for when an options menu item is selected.
    *
    * @param item The selected menu item.
    * @return true to indicate that we handled the selection, false to determine handling
    * from Android superclass
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Handles options items. Stop needs a bound service. Share builds its text from the
      // service's current track, else from the local current item, else from the theme name.
      // Repeat items need a playlist, and refresh saves the scroll row and re-expands.
      boolean handled = false;
      String status = "";
      Intent shareIntent;
      AudioItem audioItem;

      switch (item.getItemId())
      {
         case R.id.stop:
            if (audioService != null)
            {
               final Intent intent;
               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         case R.id.share: // Handle item selection
            if (audioService != null && audioService.hasTrack())
            {
               // The service title becomes listening_to text unless it is empty or the no_track
               // placeholder. The item URI is appended when hasDisplayUri allows, so title T and
               // URI U give the listening_to text for T, a space, then U.
               status = audioService.getTrackTitle();
               if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
               {
                  status = getString(R.string.listening_to, status);
               }
               else
               {
                  status = "";
               }
               // add url if enabled
               audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasDisplayUri())
               {
                  if (status.length() > 0)
                  {
                     status += " ";
                  }
                  status += audioItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               status = describeNowPlaying(playlist.getCurrentItem());
            }
            if (status.length() == 0)
            {
               status = getString(R.string.listening_to, ThemeNames.getThemeName(this, themeIndex));
            }
            // Create and start the chooser
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);
            handled = true;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            // handled stays false, so these ids also reach the superclass after the mode is
            // applied.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.refresh:
            savePosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.goto_current_track:
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
      }
      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   protected void onPause()
   {
      // Saves the scroll row whenever the screen leaves the foreground.
      super.onPause();
      savePosition();
      // onRetainCustomNonConfigurationInstance sets this flag, and onPause clears it again.
      retainingConfiguration = false;
   }

   /**
    * Fills dialogs before each show. Dialog 2 sets the title, or the no-title text, and shows or
    * hides each section's heading, divider and text depending on whether its string is empty.
    * Dialog 3 starts the fetch for pendingTrackInfoItem.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      TextView textView;

      super.onPrepareDialog(id, dialog);
      AudioItem audioItem;
      switch (id)
      {
         case 2:
            // may have been previously set when user selected track
            if (showingTrackInfo)
            {
               // Nothing is filled unless showTrackInfo has marked the dialog as showing and the
               // view has been inflated.
               if (trackInfoView != null)
               {
                  textView = trackInfoView.findViewById(R.id.title_text);
                  if (textView != null)
                  {
                     if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                     {
                        textView.setText(trackInfoTitle);
                     }
                     else
                     {
                        textView.setText(getString(R.string.track_has_no_title));
                     }
                  }
                  View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                  View artistLine = trackInfoView.findViewById(R.id.artist_line);
                  textView = trackInfoView.findViewById(R.id.artist_text);
                  if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                  {
                     if (artistHeading != null)
                     {
                        artistHeading.setVisibility(View.VISIBLE);
                     }
                     if (artistLine != null)
                     {
                        artistLine.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (artistHeading != null)
                     {
                        artistHeading.setVisibility(View.GONE);
                     }
                     if (artistLine != null)
                     {
                        artistLine.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                        textView.setVisibility(View.GONE);
                     }
                  }
                  View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                  View albumLine = trackInfoView.findViewById(R.id.album_line);
                  textView = trackInfoView.findViewById(R.id.album_text);
                  if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                  {
                     if (albumHeading != null)
                     {
                        albumHeading.setVisibility(View.VISIBLE);
                     }
                     if (albumLine != null)
                     {
                        albumLine.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (albumHeading != null)
                     {
                        albumHeading.setVisibility(View.GONE);
                     }
                     if (albumLine != null)
                     {
                        albumLine.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                        textView.setVisibility(View.GONE);
                     }
                  }
                  View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                  View yearLine = trackInfoView.findViewById(R.id.year_line);
                  textView = trackInfoView.findViewById(R.id.year_text);
                  if (trackInfoYear != null && trackInfoYear.length() > 0)
                  {
                     if (yearHeading != null)
                     {
                        yearHeading.setVisibility(View.VISIBLE);
                     }
                     if (yearLine != null)
                     {
                        yearLine.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (yearHeading != null)
                     {
                        yearHeading.setVisibility(View.GONE);
                     }
                     if (yearLine != null)
                     {
                        yearLine.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                        textView.setVisibility(View.GONE);
                     }
                  }
                  View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                  View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                  textView = trackInfoView.findViewById(R.id.shoutcast_text);
                  if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                  {
                     if (shoutcastHeading != null)
                     {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                     }
                     if (shoutcastLine != null)
                     {
                        shoutcastLine.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                     }
                  }
                  else
                  {
                     if (shoutcastHeading != null)
                     {
                        shoutcastHeading.setVisibility(View.GONE);
                     }
                     if (shoutcastLine != null)
                     {
                        shoutcastLine.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                        textView.setVisibility(View.GONE);
                     }
                  }
                  View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                  View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                  textView = trackInfoView.findViewById(R.id.description_text);
                  if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                  {
                     if (descriptionHeading != null)
                     {
                        descriptionHeading.setVisibility(View.VISIBLE);
                     }
                     if (descriptionLine != null)
                     {
                        descriptionLine.setVisibility(View.VISIBLE);
                     }
                     if (textView != null)
                     {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                           // The scroll is posted so it runs after the description has been laid
                           // out; ScrollView clamps scrollTo to the content height, so an earlier
                           // scroll could stop short.
                           scrollView.post(new Runnable() {
                              @Override
                              public final void run()
                              {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
                  else
                  {
                     if (descriptionHeading != null)
                     {
                        descriptionHeading.setVisibility(View.GONE);
                     }
                     if (descriptionLine != null)
                     {
                        descriptionLine.setVisibility(View.GONE);
                     }
                     if (textView != null)
                     {
                        textView.setVisibility(View.GONE);
                     }
                  }
               }
            }
            break;
         case 3: // request for audioItem Bad7 data
            // may have been previously set when user selected track
            audioItem = pendingTrackInfoItem;
            if (audioItem != null)
            {
               // A stream's fetch task starts only when isNewTrackInfoHtml reports the URI as new;
               // otherwise the dialog shows an empty result at once.
               if (audioItem.playerType.isStream())
               {
                  if (isNewTrackInfoHtml(audioItem.uri))
                  {
                     pendingTrackInfoItem = audioItem;
                     ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio317003TrackInfoDownloadListener(this, audioItem));
                     trackInfoTask = shoutcastTask;
                     shoutcastTask.execute(new String[]{audioItem.uri});
                  }
                  else
                  {
                     // no additional info
                     showTrackInfo(audioItem, AudioItemResult.empty());
                  }
               }
               else
               {
                  // set up task to fetch track info
                  pendingTrackInfoItem = audioItem;
                  // Local and remote files share one listener, which hands the result to
                  // showTrackInfo.
                  TrackInfoListener listener = new TrackInfoListener()
                  {
                     @Override
                     public void setTrackInfo(final AudioItemResult result)
                     {
                        showTrackInfo(audioItem, result);
                     }
                  };
                  // Assets are opened with AssetManager.openFd, which throws IOException for a
                  // missing asset or one stored compressed. Folder Audio317003 and URI song.mp3
                  // open Audio317003/song.mp3.
                  if (audioItem.isAsset())
                  {
                     AssetInfoTask localTask = new AssetInfoTask(listener);
                     trackInfoTask = localTask;
                     try
                     {
                        String path = audioItem.uri;
                        // After a rotation the expandable list may not be loaded yet. Its
                        // folder is this screen's, the start of its playlist id.
                        String folder = playlist != null ? playlist.folder : "Audio317003";
                        if (folder != null && !"".equals(folder))
                        {
                           path = folder + "/" + path;
                        }
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        localTask.execute(new AssetFileDescriptor[]{descriptor});
                     }
                     catch (IOException e)
                     {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // An asset that cannot be opened abandons the fetch. The error runnable,
                        // which removes the dialog and says why, is posted rather than run directly
                        // because the dialog is still being prepared for showDialog.
                        if (handler != null)
                        {
                           handler.post(new Audio317003TrackInfoErrorRunnable(this));
                        }
                     }
                  }
                  else
                  {
                     // Other files are fetched by URI in the background.
                     TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                     trackInfoTask = fetchTask;
                     fetchTask.execute(new String[]{audioItem.uri});
                  }
               }
            }
            else
            {
               // Without an item there is nothing to fetch, so the progress dialog is removed;
               // posting defers the removal until the current show finishes.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     @Override
                     public final void run()
                     {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
      }
   }

   /**
    * Checks the submenu options that match the persisted shuffle and repeat modes before the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleMenuItem;
      SubMenu shuffleMenu;
      MenuItem shuffleMenuOption;
      MenuItem repeatMenuItem;
      SubMenu repeatMenu;
      MenuItem repeatMenuOption;

      shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null)
      {
         shuffleMenu = shuffleMenuItem.getSubMenu();
         if (shuffleMenu != null)
         {
            int shuffleMenuOptionId;
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
            {
               shuffleMenuOptionId = R.id.shuffle_mode_off;
            }
            else
            {
               shuffleMenuOptionId = R.id.shuffle_mode_on;
            }
            shuffleMenuOption = shuffleMenu.findItem(shuffleMenuOptionId);
            if (shuffleMenuOption != null)
            {
               shuffleMenuOption.setChecked(true);
            }
         }
      }
      repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null)
      {
         repeatMenu = repeatMenuItem.getSubMenu();
         if (repeatMenu != null)
         {
            int repeatMenuOptionId;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
               case ALL_TRACKS:
                  repeatMenuOptionId = R.id.repeat_mode_all;
                  break;
               case ONE_TRACK:
                  repeatMenuOptionId = R.id.repeat_mode_single;
                  break;
               case OFF:
               default:
                  repeatMenuOptionId = R.id.repeat_mode_off;
                  break;
            }
            repeatMenuOption = repeatMenu.findItem(repeatMenuOptionId);
            if (repeatMenuOption != null)
            {
               repeatMenuOption.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * The request codes are the 1 to 3 sound types passed to requestPermissions. A cancelled
    * request yields an empty grantResults, so nothing is set. The pending request is cleared for
    * every code, including those passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         case 1:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;
         case 2:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;
         case 3:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingSoundType = -1;
      pendingItemIndex = -1;
   }

   /**
    * On return to the screen an expandable playlist is refreshed: re-expanded if the manager's
    * status is EXPANDED, or reloaded from the saved file when older than a day if SAVED. Other
    * statuses do nothing, and ads resume only on this branch.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      if (playlistExpandable)
      {
         AdLoader.resume();
         PlaylistStatus status;
         status = Audio317003_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            // start service to load playlist from file if it's out of date
            loadPlaylistIfStale(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

	@Override
	protected void onResume()
	{
      super.onResume();
	}

	/**
	 * Marks that state is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
      retainingConfiguration = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves track info and menu state under the keys onCreate reads. The pending item is written
    * only when present, and the dialog scroll is taken from the live view only while the dialog
    * shows; otherwise no scroll value is written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      if (pendingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
      outState.putString("LastBad7Html", lastTrackInfoHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", progressStartWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
	}

   /**
    * Binds the audio service, unless it is bound or already binding, and the cache service,
    * registers the four broadcast receivers, then refreshes the seek bar. onStop undoes each of
    * these steps, so they pair one to one across start and stop.
    */
   @Override
   protected void onStart()
   {
      super.onStart();
      IntentFilter filter;

      playerType = PodcastPreferences.getPlayerType(this);
      if (!serviceBound)
      {
         if (!serviceBinding)
         {
            // serviceBinding stops a second bind while the first is still pending; onStop clears
            // it.
            serviceBinding = true;
            // bind to service
            Intent intent = new Intent("com.ixnerio.kambi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixnerio.kambi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
         }
      }
      if (!cacheBound)
      {
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      // Create a new receiver to receive status changes from service.
      if (audioServiceReceiver == null)
      {
         // Playback broadcasts: state, now-playing text, position, track change and errors.
         filter = new IntentFilter("com.ixnerio.kambi.broadcast.STATE_CHANGED");
         filter.addAction("com.ixnerio.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixnerio.kambi.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixnerio.kambi.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixnerio.kambi.broadcast.ERROR");
         // If we want to capture an intent that was sent via the Intent.CATEGORY_DEFAULT category
         // we'll have to add this filter with that value
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (setRingtoneReceiver == null)
      {
         filter = new IntentFilter("com.ixnerio.kambi.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixnerio.kambi.SetRingtoneService.ERROR");
         // If we want to capture an intent that was sent via the Intent.CATEGORY_DEFAULT category
         // we'll have to add this filter with that value
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }
      if (playlistManagerReceiver == null)
      {
         filter = new IntentFilter("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.ERROR");
         // If we want to capture an intent that was sent via the Intent.CATEGORY_DEFAULT category
         // we'll have to add this filter with that value
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, filter);
         }
      }
      if (audioCacheServiceReceiver == null)
      {
         filter = new IntentFilter("com.ixnerio.kambi.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.ixnerio.kambi.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheServiceReceiver = new AudioCacheServiceReceiver();
         registerReceiver(audioCacheServiceReceiver, filter);
      }
      // Also run here, not only on connect, because onStop dropped the cached seek bar.
      updateSeekBar();
   }

   @Override
   protected void onStop()
   {
      // Saves an expandable playlist unless a save is already running, cancels the cache sync,
      // unbinds both services, unregisters the four receivers and forgets cached views.
      super.onStop();
      // save playlist unless it's already being saved
      if (playlistExpandable && !Audio317003_PlaylistManager.isSaving(this))
      {
         savePlaylist();
      }
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // Both flags are reset so the next onStart binds again. A binding still on its way is
      // undone too.
      if (serviceBound || serviceBinding)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      if (audioCacheServiceReceiver != null)
      {
         unregisterReceiver(audioCacheServiceReceiver);
         audioCacheServiceReceiver = null;
      }
      // The title view and seek bar are dropped so the next start finds them again.
      trackTitleView = null;
      seekBar = null;
      hideRefreshMenu();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchBackgroundColor, int toolbarColor)
   {
      // Colours the music controls with the swatch background. The later call uses the
      // toolbarColor parameter, which shadows the field, and a value of -1 makes applyThemeColor
      // fall back to the toolbar theme.
      if (swatchBackgroundColor != -1)
      {
         LinearLayout musicControls;
         this.toolbarColor = swatchBackgroundColor;
         musicControls = findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyThemeColor(toolbarColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * AudioServiceReceiver: receives messages from the {@link AudioService }.
    *
    * @class
    * @see AudioService
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Updates the controls from playback broadcasts, but only while the service plays this
       * screen's playlist. Each state change also redraws the list so rows can reflect the new
       * state.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         RecyclerView.Adapter adapter;
         String statusText;

         // we're only responding to state broadcasts if our player is the current player
         if (isPlayingCurrentPlaylist())
         {
            if ("com.ixnerio.kambi.broadcast.STATE_CHANGED".equals(action))
            {
               statusText = intent.getStringExtra("com.ixnerio.kambi.extra.STATE");
               intent.getIntExtra("com.ixnerio.kambi.extra.PLAYER_TYPE", 0);
               // The STATE extra must name a PlaybackState constant; valueOf throws on any other
               // name, and on null.
               switch (AudioService.PlaybackState.valueOf(statusText))
               {
                  // Stopped resets the bar and time to zero, shows play, starts blinking and
                  // clears the title unless it already reads no_track.
                  case Stopped:
                     if (seekBar == null)
                     {
                        seekBar = findViewById(R.id.seekbar);
                     }
                     // update the progress bar
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     updatePlayPauseVisibility(false);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (Audio317003.this.statusText != null && !Audio317003.this.statusText.equals(getString(R.string.no_track)))
                     {
                        // clear status display
                        setTrackTitle("");
                     }
                     break;
                  // Preparing shows the new title and the pause button and zeroes the bar until
                  // playback starts.
                  case Preparing:
                     if (audioService != null)
                     {
                        setTrackTitle(audioService.getTrackTitle());
                     }
                     updatePlayPauseVisibility(true);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     if (seekBar != null)
                     {
                        seekBar.setProgress(0);
                     }
                     setCurrentTimeText("0:00");
                     break;
                  // Playing reloads max, position and the progress loop through updateSeekBar.
                  case Playing:
                     updateSeekBar();
                     updatePlayPauseVisibility(true);
                     if (blinkTimer != null && currentTimeView != null)
                     {
                        blinkTimer.start();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                     break;
                  // Paused shows play and stops the blinking.
                  case Paused:
                     updatePlayPauseVisibility(false);
                     if (blinkTimer != null)
                     {
                        blinkTimer.stop();
                     }
                     break;
                  default:
                     break;
               }
               adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.ixnerio.kambi.broadcast.POSITION_CHANGED".equals(action))
            {
               if (seekBar != null)
               {
                  // A missing position extra counts as 0.
                  int seekPos = intent.getIntExtra("com.ixnerio.kambi.extra.SEEK_POSITION", 0);
                  seekBar.setProgress(seekPos);
                  setCurrentTimeText(TimeFormatter.format(seekPos));
               }
            }
            else if ("com.ixnerio.kambi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
               statusText = intent.getStringExtra("com.ixnerio.kambi.extra.NOW_PLAYING_TEXT");
               // Empty text shows the no_track placeholder. While stopped, any other text becomes
               // blank unless the title already reads no_track.
               if (statusText == null || statusText.length() == 0)
               {
                  statusText = getString(R.string.no_track);
               }
               else if (audioService != null && audioService.getPlayerState() == AudioService.PlaybackState.Stopped)
               {
                  if (Audio317003.this.statusText != null && !Audio317003.this.statusText.equals(getString(R.string.no_track)))
                  {
                     statusText = "";
                  }
               }
               setTrackTitle(statusText);
            }
            else if ("com.ixnerio.kambi.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixnerio.kambi.broadcast.ERROR".equals(action))
            {
               // An error replaces the title with its message, when one is given.
               statusText = intent.getStringExtra("com.ixnerio.kambi.extra.ERROR_MESSAGE");
               if (statusText != null)
               {
                  setTrackTitle(statusText);
               }
            }
         }
      }
   }

   /**
    * SetRingtoneReceiver: receives messages from the {@link SetRingtoneService }.
    *
    * @class
    * @see SetRingtoneService
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Both outcomes are recognised, but neither changes the screen.
         String action = intent.getAction();

         if ("com.ixnerio.kambi.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.ixnerio.kambi.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // "Cache and play" plays its row as a tap does, once downloaded or when already in the cache.
         if (playlist != null && intent.getBooleanExtra("com.ixnerio.kambi.extra.AUTOPLAY", false))
         {
            // indexOfUri gives -1 for a URI not in the list, and onItemClick ignores that.
            onItemClick(playlist.indexOfUri(intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI")));
         }
      }
   }

   /**
    * PlaylistManagerReceiver: receives messages from the {@link Audio317003_PlaylistManager }.
    *
    * @class
    * @see Audio317003_PlaylistManager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      /**
       * Applies playlist manager results. LOADED and EXPANDED both replace the playlist with the
       * manager's copy, reapply the persisted modes, sync it with the service and rebind the list.
       * NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING hides the spinner.
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         boolean audioIsCurrent;

         if ("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode playlistMode;
            Playlist loadedPlaylist;
            // Computed before playlist is replaced, so the test is against the list shown until
            // now; the service counts as current when it has no playlist or an equivalent one.
            audioIsCurrent = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().sameAs(playlist));
            // The modes come from preferences because the loaded file may carry different ones.
            repeatMode = getRepeatMode();
            playlistMode = getPlaylistMode();
            // playlist loaded by the playlist manager
            loadedPlaylist = Audio317003_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
               // restore playlist attributes
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;
               // sync with audioService
               syncPlaylistWithService(playlist);
               refreshAdapter();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               // The loaded list is saved straight back through the manager.
               savePlaylist();
               // Only a service that was idle or on this list receives the new instance; one
               // playing another playlist keeps its own.
               if (audioIsCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               // The seek bar and the blink state then follow the service.
               updateSeekBar();
               if (audioService != null && isPlayingCurrentPlaylist())
               {
                  if (audioService.getPlayerState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinkTimer != null)
                     {
                        blinkTimer.stop();
                     }
                  }
               }
            }
         }
         else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist could be loaded, so it is rebuilt from resources.
            expandPlaylist();
         }
         else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode playlistMode;
            Playlist expandedPlaylist;
            audioIsCurrent = audioService != null && (audioService.getCurrentPlaylist() == null || audioService.getCurrentPlaylist().sameAs(playlist));
            repeatMode = getRepeatMode();
            playlistMode = getPlaylistMode();
            // playlist expanded by the playlist manager
            expandedPlaylist = Audio317003_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
               // restore playlist attributes
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.playlistMode = playlistMode;
               // sync with audioService
               syncPlaylistWithService(playlist);
               refreshAdapter();
               updateShuffleIndicator(getPlaylistMode());
               updateRepeatIndicator(getRepeatMode());
               if (audioIsCurrent)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // Expansion has finished, whether or not a playlist came back, so the spinner stops.
            hideRefreshMenu();
         }
         else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String status = intent.getStringExtra("com.ixnerio.kambi.PlaylistManager.extra.STATUS");
            if (status != null)
            {
               // STATUS must name a PlaylistStatus constant, or valueOf throws; only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                     hideRefreshMenu();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Background pass over the playlist that reconciles cache entries with files on disk and with
    * playback. It returns true when any entry changed, and onPostExecute then redraws the list.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio317003 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final Object doInBackground(Object[] params)
      {
         boolean wifiConnection;
         boolean networkConnection;
         Boolean result;

         // With no playlist or no bound cache there is nothing to check, and false is returned.
         if (activity.playlist == null || activity.audioCache == null)
         {
            if (activity.playlist != null)
            {
               if (activity.audioCache != null)
               {
               }
            }
            result = new Boolean(false);
         }
         else
         {
            boolean changed = false;
            wifiConnection = NetworkChecker.isWifi();
            networkConnection = NetworkChecker.isOnline();
            // Without the service, only persisted flags are checked.
            if (activity.audioService == null)
            {
               int size = activity.playlist.size();
               AudioItem item;
               String uri;
               String filepath;
               for (int i = 0; !isCancelled() && i < size; ++i)
               {
                  item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     uri = item.uri;
                     // check to see if already saved
                     if (activity.audioCache.contains(uri))
                     {
                        CacheItem cacheItem = activity.audioCache.getItem(uri);
                        // A persisted entry keeps its flag only if, on Wi-Fi, its file exists.
                        // When not on Wi-Fi the file is not checked and the flag is cleared, so
                        // offline every persisted entry loses it.
                        if (cacheItem.persisted)
                        {
                           boolean existsAndPersisted = false;
                           if (wifiConnection && activity.audioCache != null && uri != null && uri.length() > 0)
                           {
                              filepath = activity.audioCache.getFilePath(uri);
                              File file = new File(filepath);
                              existsAndPersisted = file.exists();
                           }
                           if (!existsAndPersisted)
                           {
                              // remove persisted flag
                              activity.audioCache.setPersisted(uri, false);
                              changed = true;
                           }
                        }
                     }
                  }
               }
            }
            else
            {
               // audio service is available
               int size = activity.playlist.size();
               boolean podcastChanged;
               String uri;
               CacheItem episodeItem;
               AudioItem item;
               String filepath;
               boolean sameIndex;
               int i;

               podcastChanged = false;
               AudioItem currentItem = AudioItem.empty();
               // Playback statuses are attributed only when the service holds this playlist;
               // otherwise currentItem stays the empty item.
               boolean playlistCurrent = activity.playlist.sameAs(activity.audioService.getCurrentPlaylist());
               // get current playlist and item from audioService for operations below
               if (playlistCurrent)
               {
                  // get current playlist item
                  currentItem = activity.audioService.getCurrentItem();
               }
               for (i = 0; !isCancelled() && i < size; ++i)
               {
                  item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     uri = item.uri;
                     sameIndex = item.isSameTrack(currentItem);
                     if (activity.audioCache.contains(uri))
                     {
                        episodeItem = activity.audioCache.getItem(uri);
                        if (episodeItem.persisted)
                        {
                           boolean existsAndPersisted = false;
                           if (wifiConnection && activity.audioCache != null && uri != null && uri.length() > 0)
                           {
                              filepath = activity.audioCache.getFilePath(uri);
                              File file = new File(filepath);
                              existsAndPersisted = file.exists();
                           }
                           if (!existsAndPersisted)
                           {
                              // remove persisted flag
                              activity.audioCache.setPersisted(uri, false);
                              podcastChanged = true;
                           }
                        }
                        CacheItem.Status status = episodeItem.status;
                        // When online, downloads left QUEUED are started for cacheable, non-stream
                        // items.
                        if (networkConnection && status == CacheItem.Status.QUEUED)
                        {
                           if (item.isCacheable() && !item.playerType.isStream())
                           {
                              // start queued download
                              activity.audioCache.startDownload(item.uri, false, false);
                           }
                        }
                        else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                        {
                           // A PLAYING or STREAMING mark on any row other than the service's
                           // current one is reset to STOPPED.
                           if (!playlistCurrent || !sameIndex)
                           {
                              // not the track being played; reset status
                              activity.audioCache.setStatus(uri, CacheItem.Status.STOPPED);
                              podcastChanged = true;
                           }
                        }
                     }
                     // The row playing in the service is marked STREAMING, PLAYING or PAUSED to
                     // match the service.
                     if (playlistCurrent && sameIndex)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.audioCache.setStatus(uri, CacheItem.Status.STREAMING);
                              podcastChanged = true;
                           }
                           else
                           {
                              activity.audioCache.setStatus(uri, CacheItem.Status.PLAYING);
                              podcastChanged = true;
                           }
                        }
                        else if (activity.audioService.isPaused())
                        {
                           activity.audioCache.setStatus(uri, CacheItem.Status.PAUSED);
                           podcastChanged = true;
                        }
                     }
                  }
               }
               if (podcastChanged)
               {
                  changed = true;
               }
            }
            result = new Boolean(changed);
         }
         return result;
      }

      /**
       * This method runs on the UI thread after doInBackground
       *
       * @param result task result
       */
      @Override
      protected final void onPostExecute(Object result)
      {
         Boolean modified = (Boolean) result;
         RecyclerView.Adapter adapter;

         // Redraws only after a completed pass that changed something, and only while the list
         // view exists.
         if (!isCancelled() && modified && activity.recyclerView != null)
         {
            adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
