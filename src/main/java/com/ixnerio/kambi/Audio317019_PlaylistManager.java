/*
 * An IntentService that loads a stored playlist from a file, builds an expanded playlist from
 * string-array resources, and saves playlists, handling one queued intent at a time on its worker
 * thread. Each step records a status both in a field and in shared preferences, so other
 * components can poll it through readStoredStatus and the is helpers, and each outcome is
 * announced by a broadcast carrying the filename, the playlist id or the status name. A loaded or
 * expanded playlist goes into the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE
 * read, so those actions need an earlier load or setCurrentPlaylist. Cancel intents are handled in
 * onStartCommand on the main thread, where they set flags on the store and expander that the
 * worker checks after its long steps.
 */
package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Audio317019_PlaylistManager extends IntentService {
	
	public static final String PREFS_PLAYLIST_MANAGER = "com.ixnerio.kambi.Audio317019.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String INTENT_BC_ERROR = "com.ixnerio.kambi.Audio317019.PlaylistManager.broadcast.ERROR";
	public static final String INTENT_BC_PLAYLIST_LOADED = "com.ixnerio.kambi.Audio317019.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String INTENT_BC_PLAYLIST_NOT_LOADED = "com.ixnerio.kambi.Audio317019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String INTENT_BC_PLAYLIST_EXPANDED = "com.ixnerio.kambi.Audio317019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String INTENT_BC_PLAYLIST_SAVED = "com.ixnerio.kambi.Audio317019.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String INTENT_EXTRA_FILENAME = "com.ixnerio.kambi.PlaylistManager.extra.FILENAME";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.ixnerio.kambi.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.ixnerio.kambi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.ixnerio.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.ixnerio.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.ixnerio.kambi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_STATUS = "com.ixnerio.kambi.PlaylistManager.extra.STATUS";
    public static final String ACTION_LOAD = "com.ixnerio.kambi.Audio317019.PlaylistManager.action.LOAD";
	/**
	 * Maximum age of a stored playlist; a value of 0 or less accepts a playlist of any age.
	 */
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.ixnerio.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 3,600,000 ms per hour times 24 gives 86,400,000 ms. This applies when a load intent carries
	 * no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 3600000L * 24L * 1L; // 1 days
	public static final String ACTION_EXPAND = "com.ixnerio.kambi.Audio317019.PlaylistManager.action.EXPAND";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.ixnerio.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = "com.ixnerio.kambi.Audio317019.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixnerio.kambi.Audio317019.PlaylistManager.action.CANCEL";
	/**
	 * Replaced on each load or save and read from the main thread by onDestroy and onStartCommand,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The last status set by the service. It is also stored in preferences so that readStoredStatus() can read it from
	 * other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * We use VOLATILE access for safety, since it may be called from the UI thread while the IntentService could be operating.
	 */
	private volatile boolean cancelRequested;
	
	public Audio317019_PlaylistManager() {
		super("Audio317019_PlaylistManager");
	}
	
	/**
	 * The field is static, so the playlist outlives any one service instance for as long as the
	 * process lives.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads and passes the age check. For example, with a max age of
	 * 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit, so the status
	 * becomes STALE and null is returned. A timestamp in the future gives a negative age and is
	 * also STALE. If the store ends cancelled or failed without throwing, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		
		if (playlistStore != null) {
			try {
				// The time is taken before reading, so the time spent loading is not counted in
				// the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestampMillis;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (java.io.FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (java.io.IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads preferences, not the field, so it works from any component without a service instance.
	 * It returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Status is set before broadcastError in each branch, because the broadcast copies the status
	 * field.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistStore(playlist);
		if (playlistStore == null) {
            return;
        }
		
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// tell the world what happened
			Intent intent = new Intent();
			intent.setAction(INTENT_BC_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * For use by the service to set the status, and save it immediately to preferences ready for the UI thread to pick up and use.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first so that a following broadcastError reports this status. commit()
		// writes synchronously, so readers in other components see the value once this returns.
		this.status = newStatus;
		SharedPreferences prefs;
		prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Receivers can tell the failure from the status extra. The filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(INTENT_BC_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * The status helpers read the stored preference, so they reflect the last status written by
	 * any service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStoredStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// stop any concurrent loading or expanding
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
			// This is skipped while the status is SAVING, so a write in progress is not cut off.
			// Otherwise a store still reading or writing is marked cancelled.
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		// Only an expander that is still running or building is cancelled.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isBuilding())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread; intents are processed one after another in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// Both null and empty filenames are rejected before any store is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over a result. A playlist that finished loading is discarded
				// if any of the three cancel signals is set, including an expander left over from
				// an earlier expand in this instance.
				if (cancelRequested || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// tell the world what happened
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(INTENT_BC_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// tell the world what happened
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_BC_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
					// store failed without an exception.
					broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the static playlist. If it is null, ERROR_EXPANDING
				// is broadcast with neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					boolean saveAfterExpanding;
					int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// Only an empty filename turns saving off. A null filename still honours the
					// extra, and savePlaylist then rejects it with ERROR_SAVING.
					if ("".equals(filename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// Checked before any resources are read, so a cancel that arrived while this
					// intent was queued skips the work.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						final Resources resources;
						if (playlist != null && (resources = getResources()) != null) {
							// The expander takes the id and name, and then the title, annotation,
							// creator and image, from the current playlist. expand receives the
							// four resource arrays, and build returns a new Playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								final String[] resFiles = resources.getStringArray(filesResId);
								final String[] resTitles = resources.getStringArray(titlesResId);
								final String[] resDescriptions = resources.getStringArray(descriptionsResId);
								final String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.creator = playlist.creator;
								playlistExpander.image = playlist.image;
								playlist = playlistExpander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					
					// The cancel check comes first, so a cancelled expand never replaces
					// currentPlaylist, even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// tell the world what happened
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_BC_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast and before any save, so receivers and
							// savePlaylist both see the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving runs on the same worker thread right away, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. It turns this into ERROR_SAVING when
				// there is no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is busy. The intent is still passed to super and queued, where
		// onHandleIntent ignores it. cancelRequested is never reset, so it stays set for the rest
		// of this instance's life, and stopSelf then leads to onDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
