/*
 * Runs playlist LOAD, EXPAND and SAVE requests, sent as intents, one at a time on the
 * IntentService worker thread, keeping the resulting playlist in a static field read through
 * getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences under STATUS, so other components can poll it with getStatus. Outcomes go out as
 * broadcasts (loaded, not loaded, expanded, saved or error) carrying file name, playlist id or
 * status extras. CANCEL is caught in onStartCommand before queuing, so it can mark the running
 * store or expander while onHandleIntent is still busy.
 */
package com.ixnerio.kambi;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317003_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives each service instance; set by a successful LOAD or EXPAND and used as
	 * the input to EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, mark this store cancelled
	 * while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD or EXPAND intents on the same
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus; broadcastError sends its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio317003_PlaylistManager() 
	{
		super("Audio317003_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = contextWrapper.getSharedPreferences("com.ixnerio.kambi.Audio317003.PlaylistManager", MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS"))
    		result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	return result;
    }
	
	/**
	 * Returns a Playlist only for a fresh, complete load, otherwise null. A cancelled or failed
	 * load sets no status here, so LOADING stays for the caller to see.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {			
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 (one day) and a file saved 25 hours ago gives age
					// 90,000,000, so STALE and null; a future timestamp gives a negative age, also
					// STALE. A maxAge of 0 or less skips the check.
					long age = currentTime - loader.timestampMillis;
					// an age outside 0..maxAgeMillisecs means the saved playlist is stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return result;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null 
		&& fileName != null && !"".equals(fileName)) 
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try 
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Skips the error path below after a successful save.
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
    	SharedPreferences sp = getSharedPreferences("com.ixnerio.kambi.Audio317003.PlaylistManager", MODE_PRIVATE);
    	if (sp != null)
    	{
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null)
    		{
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * Sends the current status name, so setStatus must be called before this; the file name and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts both here and in isSaving, so both return true while an expand runs.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts while earlier work is
	 * still running; the intent still goes to super and later reaches onHandleIntent, where it
	 * does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null && "com.ixnerio.kambi.Audio317003.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null) {
				// loadPlaylist's isCancelled check and the LOAD branch then see this state.
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An in-progress read or write is cancelled unless the status is SAVING, which lets a save run
	 * on.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.ixnerio.kambi.Audio317003.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME");
				// Defaults to one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.ixnerio.kambi.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (fileName != null && !"".equals(fileName)) {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// expander is not cleared between intents, so a cancel from an earlier EXPAND
					// also marks this load cancelled.
					if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()) ) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (newPlaylist != null) 
					{
						if (newPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcastIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(bcastIntent);
						}
					}
					else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.STATUS", status.name());
						bcastIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(bcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// One copy of the static reference keeps the whole expand on a single base
				// playlist even if setCurrentPlaylist runs meanwhile.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					// Ids of the four string arrays passed to expand; each defaults to 0 when the
					// extra is absent.
					int filesResId = intent.getIntExtra("com.ixnerio.kambi.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.ixnerio.kambi.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.ixnerio.kambi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.ixnerio.kambi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty check, so the extra alone decides;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveExpandedPlaylist = 
						!"".equals(fileName)
						&& intent.getBooleanExtra("com.ixnerio.kambi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newExpandedPlaylist = null;
					// A CANCEL received earlier on this instance aborts here before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null) 
					{
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) 
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] mediaTypes = r.getStringArray(trackTypesResId);
								expander.title = basePlaylist.title;
								expander.annotation = basePlaylist.annotation;
								expander.creator = basePlaylist.creator;
								expander.image = basePlaylist.image;
								newExpandedPlaylist = expander
									.expand(files, titles, descriptions, mediaTypes)
									.build();
							}
						}
					}
					// A cancel during expand beats any built result: it is dropped and
					// currentPlaylist is left as it was.
					if (
						(expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newExpandedPlaylist != null) 
					{	
						// With saveExpandedPlaylist, status then moves on to SAVING and to SAVED
						// or ERROR_SAVING after this broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (newExpandedPlaylist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction("com.ixnerio.kambi.Audio317003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newExpandedPlaylist;
							bcastIntent.putExtra("com.ixnerio.kambi.PlaylistManager.extra.PLAYLIST_ID", newExpandedPlaylist.id);
							sendBroadcast(bcastIntent);
						}
						if (saveExpandedPlaylist) {
							savePlaylist(newExpandedPlaylist, fileName);
						}
					}
					else {
						// Reached when Resources was null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist, so the error carries neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.action.SAVE".equals(action))
			{
				// With a null currentPlaylist or missing file name, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ixnerio.kambi.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.ixnerio.kambi.Audio317003.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
}
