/*
 * Shows a playlist of tracks in a list and lets the user play one or read its track info. The list
 * itself lives in Audio317019_PlaylistManager: this screen sends it load, save and expand intents
 * and takes the current list back when PlaylistManagerReceiver hears a broadcast. The receiver and
 * the AudioService binding exist only between onStart and onStop, so results and playback reach
 * only a started screen. Track info runs in a fixed order: the context menu stores
 * pendingTrackInfoItem, dialog 3 starts the fetch in onPrepareDialog, then the fetch results fill
 * the trackInfo fields and open dialog 2. Those fields survive recreation through the saved
 * instance state.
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
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The second playlist screen. Its list is loaded, expanded and saved by Audio317019_PlaylistManager,
 * a row tap plays through AudioService, and a row's context menu opens the track info, which the
 * Audio317019 helper classes show.
 */
public class Audio317019 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{
   /**
    * The same file name goes with every load, save and expand intent, so all three work on one
    * stored list.
    */
   private static final String PLAYLIST_FILE = "Audio317019_playlist.json";
   protected RecyclerView recyclerView;
   /**
    * Null until the manager hands over a list; every use checks for null first.
    */
   private Playlist playlist;
   /**
    * Null until onServiceConnected runs, which happens some time after bindService in onStart, so
    * a tap that comes earlier plays nothing.
    */
   private AudioService audioService;
   /**
    * Set true on connect and false on disconnect or in onStop.
    */
   private boolean serviceBound;
   /**
    * Null until onCreateOptionsMenu runs, which can be after onCreate has already asked for
    * refresh progress.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when refresh progress was requested before the refresh menu item existed.
    */
   private boolean progressStartWhenReady;
   /**
    * A new receiver is made in each onStart and unregistered in onStop, so the same one is never
    * registered twice.
    */
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Built with the activity on the main thread, so the runnables posted from fetch threads run on
    * the UI thread.
    */
   private final Handler handler = new Handler();

   /**
    * Track info
    */
   private View trackInfoView;
   /**
    * True while dialog 2 is meant to be up; the OK button and cancelling it set it back to false.
    */
   boolean showingTrackInfo;
   /**
    * Reset to 0 by prepareTrackInfo for each new fetch.
    */
   int trackInfoScrollY;
   /**
    * These text fields are what dialog 2 shows; showTrackInfo and the helper classes fill them,
    * and onPrepareDialog copies them into the view.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is fetched while dialog 3 is up.
    */
   AudioItem pendingTrackInfoItem;
   /**
    * A stream whose status page was bad, so its info opens with no stream data.
    */
   volatile String lastTrackInfoHtml;
   /**
    * Kept so the fetch can be cancelled when dialog 3 is cancelled or the screen is destroyed.
    */
   TrackInfoLoader trackInfoTask;

   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder AudioService returns must be a ServiceBinder, or this cast throws.
         audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
         serviceBound = true;
      }

      @Override
      public final void onServiceDisconnected(ComponentName arg0)
      {
         serviceBound = false;
      }
   };

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // super.onCreate has already set the layout and toolbar, so the title and findViewById below
      // can rely on them.
      super.onCreate(savedInstanceState);
      setToolbarTitle(R.string.Audio317019_activity_title);
      recyclerView = findViewById(R.id.recycler);
      recyclerView.setLayoutManager(new LinearLayoutManager(this));
      // The keys match those written in onSaveInstanceState, so an open track info dialog comes
      // back with the same text.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      }
      // A recreated screen takes the list the manager holds; otherwise it asks for the saved file,
      // unless the manager is still busy with an earlier request.
      playlist = Audio317019_PlaylistManager.getCurrentPlaylist();
      if (playlist != null)
      {
         refreshAdapter();
      }
      else if (Audio317019_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Only an expand shows refresh progress; a plain load shows none, and the receiver will
         // take its result.
         if (Audio317019_PlaylistManager.isExpanding(this))
         {
            showRefreshMenu();
         }
      }
      else
      {
         loadPlaylist();
      }
   }

   /**
    * Asks the manager for the saved list; it answers PLAYLIST_NOT_LOADED when there is none or it is
    * more than a day old.
    */
   private void loadPlaylist()
   {
      // An explicit component with no data uri, so the manager gets the intent whatever other
      // services handle the same action.
      Intent loadIntent = new Intent(Audio317019_PlaylistManager.ACTION_LOAD, null, this, Audio317019_PlaylistManager.class);
      loadIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_FILENAME, PLAYLIST_FILE);
      startService(loadIntent);
   }

   /**
    * Coming back to a saved list reloads it, so a list that went stale meanwhile is built again.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only a list whose stored status is SAVED is loaded again; other statuses leave the
      // in-memory list as it is.
      if (Audio317019_PlaylistManager.readStoredStatus(this) == PlaylistStatus.SAVED)
      {
         loadPlaylist();
      }
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected arrives
      // later on the main thread.
      bindService(new Intent("com.ixnerio.kambi.audio.action.START", null, this, AudioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
      IntentFilter filter = new IntentFilter(Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_LOADED);
      filter.addAction(Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_NOT_LOADED);
      filter.addAction(Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_EXPANDED);
      filter.addAction(Audio317019_PlaylistManager.INTENT_BC_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      registerReceiver(playlistManagerReceiver, filter);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      // No save starts while a save or expand is running, because an expand here saves by itself
      // when it ends; the list is handed to the manager first so the save writes this list.
      if (playlist != null && !Audio317019_PlaylistManager.isSavingOrExpanding(this))
      {
         Audio317019_PlaylistManager.setCurrentPlaylist(playlist);
         Intent saveIntent = new Intent(Audio317019_PlaylistManager.ACTION_SAVE, null, this, Audio317019_PlaylistManager.class);
         saveIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_FILENAME, PLAYLIST_FILE);
         startService(saveIntent);
      }
      // This undoes what onStart did, in the same pairs; hideRefreshMenu also clears
      // progressStartWhenReady so a stale request cannot show progress later.
      unbindService(serviceConnection);
      serviceBound = false;
      unregisterReceiver(playlistManagerReceiver);
      hideRefreshMenu();
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();
      // Cancelling the fetch keeps its result from opening a dialog on a destroyed screen.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      outState.putString("LastBad7Html", lastTrackInfoHtml);
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
   }

   /**
    * The manager builds the list from the resource arrays, then saves it. Refresh progress shows
    * until PLAYLIST_EXPANDED or an error arrives.
    */
   private void expandPlaylist()
   {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.playlistId = "Audio317019/playlist_317019";
      expander.className = getClass().getName();
      // The built playlist becomes the manager's current list before the expand intent is sent.
      Audio317019_PlaylistManager.setCurrentPlaylist(expander.build());
      Intent expandIntent = new Intent(Audio317019_PlaylistManager.ACTION_EXPAND, null, this, Audio317019_PlaylistManager.class);
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, R.array.Audio317019_track_files);
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, R.array.Audio317019_track_titles);
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio317019_track_descriptions);
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio317019_track_types);
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_FILENAME, PLAYLIST_FILE);
      // With this flag the manager saves after expanding, so no separate save intent is needed.
      expandIntent.putExtra(Audio317019_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);
      startService(expandIntent);
      showRefreshMenu();
   }

   void refreshAdapter()
   {
      // The first call makes the adapter with this screen as the click and context menu listener;
      // later calls only give it the new list.
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter == null)
      {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317019));
      }
      else
      {
         adapter.setPlaylist(playlist);
      }
   }

   private void showRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      // The flag is true only when the menu item is missing. For example, an expand started in
      // onCreate sets it, and onCreateOptionsMenu then calls this again, which expands the view
      // and clears it.
      progressStartWhenReady = refreshMenuItem == null;
   }

   void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      progressStartWhenReady = false;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.audio317019_options_menu, menu);
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartWhenReady)
      {
         showRefreshMenu();
      }
      // False because this screen's items come from its own menu resource.
      return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == R.id.refresh)
      {
         // Refresh always rebuilds from the resource arrays, even when a saved list exists.
         expandPlaylist();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Plays the row through AudioService, as Audio317003 does; nothing plays before the service is
    * connected.
    */
   @Override
   public final void onItemClick(int index)
   {
      // The index is checked against the list, and a click before the service connects is dropped.
      if (playlist != null && playlist.isValidIndex(index) && audioService != null)
      {
         playlist.setCurrentIndex(index);
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
         // The track index goes in the intent, while startIndex and autoplay are set on the
         // service directly.
         playIntent.putExtra("com.ixnerio.kambi.extra.TRACK_INDEX", index);
         startService(playIntent);
      }
   }

   @Override
   public final void onItemContextMenu(ContextMenu menu, int index)
   {
      AudioItem item = playlist != null ? playlist.getItem(index) : null;
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         // Group 6 marks track info, and the item id is the row index; for row 4 the id is 4,
         // which onContextItemSelected reads back.
         menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The group check lets items from other menus fall through to the superclass.
      if (item.getGroupId() == 6 && playlist != null && playlist.getItem(item.getItemId()) != null)
      {
         pendingTrackInfoItem = playlist.getItem(item.getItemId());
         // The first showDialog(3) creates the dialog, and every call runs onPrepareDialog, which
         // starts the fetch for pendingTrackInfoItem.
         showDialog(3);
         return true;
      }
      return super.onContextItemSelected(item);
   }

   /**
    * Ends a fetch: the task and pending item are dropped, and the new dialog starts at the top.
    */
   void prepareTrackInfo()
   {
      // Only drops references; callers that need the task stopped cancel it first.
      trackInfoTask = null;
      pendingTrackInfoItem = null;
      trackInfoScrollY = 0;
   }

   /**
    * Called by the download listener on the fetch thread; the dialog work is posted to the UI
    * thread. A real result adds the stream's status, an empty one opens the dialog from the item
    * alone.
    */
   void showTrackInfo(final AudioItem item, final AudioItemResult result)
   {
      // Null or the result AudioItemResult.empty() returns, compared by identity, means there is
      // no stream data, so the dialog opens from the item alone.
      if (result == null || result == AudioItemResult.empty())
      {
         handler.post(new Audio317019ShowTrackInfoRunnable(this, item));
         return;
      }
      handler.post(new Runnable()
      {
         @Override
         public final void run()
         {
            // Dialog 3 is removed, not just dismissed, so the next request creates it again.
            removeDialog(3);
            prepareTrackInfo();
            String newLine = System.getProperty("line.separator");
            // For item "Song" and stream name "Radio X", the title is "Song", a blank line, then
            // "Radio X".
            trackInfoTitle = result.getStreamName().length() > 0 ? item.title + newLine + newLine + result.getStreamName() : item.title;
            // A nonzero onlineStatus reads as online; the lines below format the listener counts
            // and bitrate into their string resources.
            trackInfoShoutcast = getString(result.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                 getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine +
                                 getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                 getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                 getString(R.string.metadata_bitrate, result.bitrate);
            // A stream has no artist, album or year, and these fields are shared by every request,
            // so they are cleared to keep the last track's values from showing.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            showingTrackInfo = true;
            // onPrepareDialog then copies these fields into the view.
            showDialog(2);
         }
      });
   }

   /**
    * Dialog 2 shows track info, dialog 3 is the progress shown while it is fetched.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      if (id == 2)
      {
         // The view is kept because onPrepareDialog fills it on every show, not only when the
         // dialog is created.
         trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return new AlertDialog.Builder(this)
             .setCancelable(true)
             .setView(trackInfoView)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
             {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                   showingTrackInfo = false;
                }
             })
             .setOnCancelListener(new DialogInterface.OnCancelListener()
             {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                   showingTrackInfo = false;
                }
             })
             .create();
      }
      if (id == 3)
      {
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
               // Cancelling the progress dialog cancels the fetch, clears its state and removes
               // the dialog, so a late result does not open dialog 2 from stale state.
               if (trackInfoTask != null)
               {
                  trackInfoTask.cancel(true);
               }
               prepareTrackInfo();
               removeDialog(3);
            }
         });
         return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   /**
    * Dialog 3 starts the fetch for the pending item: a stream's status page through the download
    * listener, a bundled file's own tags through the callback; any other item opens from the item
    * alone, and a file that cannot be opened ends with the error toast.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Read once here; when it is null, for example after prepareTrackInfo has run, dialog 3
      // starts no fetch.
      final AudioItem item = pendingTrackInfoItem;
      if (id == 2 && trackInfoView != null)
      {
         TextView titleView = trackInfoView.findViewById(R.id.title_text);
         // An empty or null title shows the "no title" string instead.
         titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
         showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
         showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
         showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
         showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
         showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
      }
      else if (id == 3 && item != null)
      {
         // A stream whose uri equals lastTrackInfoHtml skips the status fetch and, unless it is
         // also an asset, opens from the item alone.
         if (item.playerType.isStream() && !item.uri.equals(lastTrackInfoHtml))
         {
            ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(new Audio317019TrackInfoDownloadListener(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
         }
         else if (item.isAsset())
         {
            try
            {
               // The asset path is resolved against the playlist's folder; if the file cannot be
               // opened, the state is cleared and the error runnable is posted.
               AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
               AssetInfoTask assetTask = new AssetInfoTask(new Audio317019ShowTrackInfoCallback(this, item));
               trackInfoTask = assetTask;
               assetTask.execute(new AssetFileDescriptor[]{descriptor});
            }
            catch (IOException e)
            {
               prepareTrackInfo();
               handler.post(new Audio317019TrackInfoErrorRunnable(this));
            }
         }
         else
         {
            handler.post(new Audio317019ShowTrackInfoRunnable(this, item));
         }
      }
   }

   /**
    * Shows a field's heading, line and text, or hides all three when it is empty.
    */
   private void showField(int headingId, int lineId, int textId, String text)
   {
      // A null or empty text hides the heading, the line and the text together.
      int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
      trackInfoView.findViewById(headingId).setVisibility(visibility);
      trackInfoView.findViewById(lineId).setVisibility(visibility);
      TextView textView = trackInfoView.findViewById(textId);
      textView.setText(text);
      textView.setVisibility(visibility);
   }

   /**
    * Receives the answers of Audio317019_PlaylistManager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // Loaded and expanded are handled alike; if the manager has no current list, the shown
         // list stays, but progress is still hidden.
         if (Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_LOADED.equals(action) || Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_EXPANDED.equals(action))
         {
            if (Audio317019_PlaylistManager.getCurrentPlaylist() != null)
            {
               playlist = Audio317019_PlaylistManager.getCurrentPlaylist();
               refreshAdapter();
            }
            hideRefreshMenu();
         }
         else if (Audio317019_PlaylistManager.INTENT_BC_PLAYLIST_NOT_LOADED.equals(action))
         {
            // No saved list, or a stale one: build it again.
            expandPlaylist();
         }
         else if (Audio317019_PlaylistManager.INTENT_BC_ERROR.equals(action))
         {
            // An error only stops the refresh progress and leaves the shown list as it is.
            hideRefreshMenu();
         }
      }
   }
}
