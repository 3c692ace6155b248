/*
 * A bound and started Android service that keeps an in-memory store of audio download records
 * keyed by source URI, and coordinates three helper services through intents and broadcasts.
 * Callers query and update records through the CacheStore methods, which pass through to the
 * store. A download goes to FileDownloader with a target path, and its progress broadcasts return
 * to an inner receiver that updates the record and re-broadcasts under this service's own actions.
 * Saving and loading the store to a named file go through AudioCacheSaver and AudioCacheLoader.
 * These requests are tracked by savingFile and loadingFile, so duplicate requests are dropped and
 * replies for other files are ignored. Switching to another cache file saves the current one first
 * and loads the new one only after the save reports back.
 */
package com.ixnerio.kambi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method delegates to the cache field; once onDestroy has nulled it, getters
 * return false, empty strings, CacheItem.empty() or Status.NONE, and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheStore {

    // Keep track of selected cache filename
    private String loadedFile = "";
    // Keep track of selected cache filename for a deferred load
    private String pendingFile = "";
    // The actual cache data store
    private CacheStore cache = new AudioCacheMap();
    // Used for cache load events
    private boolean loading;
    /**
     * Name of the file AudioCacheLoader is currently reading, or empty when no load is in flight;
     * loadCache drops a second request for the same name, and the loader receiver ignores replies
     * whose FILENAME does not match it.
     */
    private String loadingFile;
    // Used for cache save events
    private boolean saving;
    /**
     * Name of the file AudioCacheSaver is currently writing, or empty; saveCache drops a repeat
     * request for it, and the saver receiver only acts on replies that match it.
     */
    private String savingFile;
    private final Handler handler = new Handler();
    /**
     * Outer observer given through setListener; for each status change it is called after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private CacheStoreListener listener;
    /**
     * Receivers are created and registered in onCreate and unregistered and nulled in onDestroy;
     * the null checks in onCreate keep one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Bound clients get a ServiceBinder built around this instance, which lets them reach the
     * CacheStore and public methods directly.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override public void onCreate() {
        NetworkChecker.setContext(getApplicationContext());
        // A fresh map replaces a missing store or the shared EMPTY instance, so records are
        // written to a map owned by this service.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Relays each store status change, first as a broadcast and then to the outer listener if
        // one is set.
        cache.setListener(new CacheStoreListener() {
            @Override public final void onStatusChanged (String from_uri, CacheItem.Status status) {
                broadcastStatus(from_uri, status);
                if (null != listener) {
                    listener.onStatusChanged(from_uri, status);
                }
            }
        });
        if (null == downloaderReceiver) {
            // Register the FileDownloader broadcast receiver
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.kambi.FileDownloader.broadcast.DOWNLOADED");
            // Intents to respond to
            filter.addAction("com.ixnerio.kambi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixnerio.kambi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.kambi.FileDownloader.broadcast.ERROR");
            // Senders add CATEGORY_DEFAULT, and an intent only matches a filter that lists every
            // category the intent carries, so the filter must include it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerInternalReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.kambi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixnerio.kambi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.kambi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerInternalReceiver(saverReceiver, filter);
                // The save state starts clear each time the saver receiver is registered.
                saving = false;
                savingFile = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter(
                    "com.ixnerio.kambi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixnerio.kambi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixnerio.kambi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerInternalReceiver(loaderReceiver, filter);
                // The load state starts clear each time the loader receiver is registered.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from this
     * app reach it; earlier versions have no such flag and use the plain overload.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override public void onDestroy() {
        // Receivers are unregistered before the final save, so the saver's reply to that save is
        // not handled by this instance.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Does nothing if no file has been loaded yet, because saveCache returns early on an empty
        // name; the save intent is built while cache is still set.
        saveCache(loadedFile);
        if (null != cache) {
            cache.setListener(null);
        }
        // From here on, every CacheStore call on the service falls back to its empty defaults.
        cache = null;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do no work beyond keeping the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it
     * just to redeliver commands.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixnerio.kambi.AudioCache.action.START")) {
            // Nothing to do
        } else
        if (action.equals("com.ixnerio.kambi.AudioCache.action.SAVE_CACHE")) {
            // A null or empty FILENAME extra falls back to the default cache file name, here and
            // for LOAD_CACHE below.
            String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");

            // Set a default filename if an invalid filename was provided
            if (null == filename || filename.length() == 0) {
                filename = "com.ixnerio.kambi_cache.dat";
            }
            saveCache(filename);
        } else
        if (action.equals("com.ixnerio.kambi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");

            // Set a default filename if an invalid filename was provided
            if (null == filename || filename.length() == 0) {
                filename = "com.ixnerio.kambi_cache.dat";
            }
            loadCache(filename);
        } else
        if (action.equals("com.ixnerio.kambi.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else
        if (action.equals("com.ixnerio.kambi.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");
            // Both flags default to false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.ixnerio.kambi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixnerio.kambi.extra.AUTOPLAY", false);

            startDownload(from_uri, overwrite, autoplay);
        } else
        if (action.equals("com.ixnerio.kambi.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");

            // The boolean result is discarded; failures only show up as the ERROR broadcast from
            // the delete callback.
            deleteCached(from_uri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind instead of onBind when clients bind
        // again.
        return true;
    }

    @Override public final boolean contains (final String from_uri) {
        return null != cache ? cache.contains(from_uri) : false;
    }

    @Override public final boolean isCached (final String from_uri) {
        return null != cache ? cache.isCached(from_uri) : false;
    }

    @Override public final CacheItem getItem (final String from_uri) {
        return null != cache ? cache.getItem(from_uri) : CacheItem.empty();
    }

    @Override public final CacheItem.Status getStatus (final String from_uri) {
        return null != cache ? cache.getStatus(from_uri) : CacheItem.Status.NONE;
    }

    @Override public final String getCacheFolder () {
        return null != cache ? cache.getCacheFolder() : "";
    }

    @Override public final String getFilePath (final String from_uri) {
        return null != cache ? cache.getFilePath(from_uri) : "";
    }
    @Override public final String getTempPath (final String from_uri) {
        return null != cache ? cache.getTempPath(from_uri) : "";
    }
    @Override public final String createFilePath (final String from_uri) {
        return null != cache ? cache.createFilePath(from_uri) : "";
    }

    /**
     * The listener is kept on the service rather than on the store, so it stays in place when a
     * load replaces the store; each store's relay listener calls it.
     */
    @Override public final void setListener (CacheStoreListener listener) {
        this.listener = listener;
    }
    @Override public final void setProgress (final String from_uri, int progress) {
        if(null != cache) {
            cache.setProgress(from_uri, progress);
        }
    }
    @Override public final void setProgressStatus (final String from_uri, int progress, CacheItem.Status status) {
        if(null != cache) {
            cache.setProgressStatus(from_uri, progress, status);
        }
    }
    @Override public final void setStatus (final String from_uri, CacheItem.Status status) {
        if(null != cache) {
            cache.setStatus(from_uri, status);
        }
    }
    @Override public final void setFilePath (final String from_uri, String to_path) {
        if(null != cache) {
            cache.setFilePath(from_uri, to_path);
        }
    }
    @Override public final void setPersisted (final String filename, boolean persisted) {
        if(null != cache) {
            cache.setPersisted(filename, persisted);
        }
    }

    // Instruct an auto-load of a cached file
    public final void selectCacheFile (String filename) {
        // Empty names are ignored. For example, with loadedFile "a.dat", selecting "b.dat" records
        // b.dat as pending and saves a.dat, and the saver receiver loads b.dat when that save
        // reports back. Selecting "a.dat" again clears any pending switch. With nothing loaded
        // yet, the file is loaded at once.
        if(filename.length() > 0) {
            if (null != loadedFile && loadedFile.length() != 0) {
                if (!filename.equals(loadedFile)) {
                    pendingFile = filename;
                    // Load the pending file after this save finishes
                    saveCache(loadedFile);
                } else {
                    // Cancel auto-load if the same filename is selected
                    pendingFile = "";
                }
            } else {
                loadCache(filename);
            }
        }
    }
    // Instruct removal of a cached item
    public final boolean deleteCached (final String from_uri) {
        // Returns true once a delete is accepted, before the file is actually removed; it returns
        // false only for a missing store, an empty URI or an item that is not cached. A cached
        // item with an empty path returns true and changes nothing.
        boolean result = true;

        if (null != cache && null != from_uri && from_uri.length() > 0
                && cache.isCached(from_uri)) {
            final String path = cache.getFilePath(from_uri);
            if (null != path && path.length() > 0) {
                if (new File(path).exists()) {
                    // AsyncDeleteTask removes the file in the background. On success the record is
                    // marked not persisted and READY, and DELETED is broadcast with the URI and
                    // path. On failure an ERROR broadcast carries a localized message and the URI.
                    AsyncDeleteTask task = new AsyncDeleteTask(new AsyncDeleteTask.DeleteCallback() {
                        @Override public final void onResult (boolean success) {
                            if (success) {
                                // Update the cache information item
                                cache.setPersisted(from_uri, false);
                                cache.setStatus(from_uri, CacheItem.Status.READY);

                                Intent intent = new Intent();
                                intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
                                intent.putExtra("com.ixnerio.kambi.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            } else {
                                String error = getString(R.string.unable_to_delete_file, path);
                                Intent intent = new Intent();
                                intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.ixnerio.kambi.extra.ERROR_MESSAGE", error);
                                intent.putExtra("com.ixnerio.kambi.extra.FILE", from_uri);
                                sendBroadcast(intent);
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // The file is already gone, so only the record is reset to not persisted and
                    // READY, and no DELETED broadcast is sent.
                    cache.setPersisted(from_uri, false);
                    cache.setStatus(from_uri, CacheItem.Status.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }
    // Save the cached item
    public final boolean startDownload (final String from_uri, final boolean overwrite, final boolean autoplay) {
        // Filter the input parameter
        if (null == cache || null == from_uri || from_uri.length() == 0) {
            // Returns false for a missing store or an empty URI, without touching any record.
            return false;
        }

        // Check if already exist
        if (!overwrite && cache.isCached(from_uri)) {
            String to_path = cache.getFilePath(from_uri);
            File file = new File(to_path);
            if (file.exists()) {
                // if already exist, callback to complete
                cache.setStatus(from_uri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
                intent.putExtra("com.ixnerio.kambi.extra.TO_PATH", to_path);
                intent.putExtra("com.ixnerio.kambi.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Check for Internet connection
        if (!NetworkChecker.isAvailable()) {
            // With no network the method returns false and leaves the record's status unchanged.
            return false;
        }
        // if not already exist, start downloading
        cache.setStatus(from_uri, CacheItem.Status.QUEUED);
        File dir = new File(cache.getCacheFolder());
        dir.mkdirs();
        String to_path = cache.createFilePath(from_uri);
        cache.setFilePath(from_uri, to_path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
        intent.putExtra("com.ixnerio.kambi.extra.TO_PATH", cache.getFilePath(from_uri));
        intent.putExtra("com.ixnerio.kambi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixnerio.kambi.extra.AUTOPLAY", autoplay);
        // The downloader always receives OVERWRITE false; the caller's overwrite flag only decides
        // whether the already-cached check above runs.
        intent.putExtra("com.ixnerio.kambi.extra.OVERWRITE", false);
        ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
        unacceptable_mime_types.add("text/html");
        intent.putStringArrayListExtra("com.ixnerio.kambi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
        startService(intent);

        // True means the download request was sent, not that it finished; the result arrives
        // through FileDownloaderReceiver.
        return true;
    }

    // Save the current audio download cache data store to some file
    private void saveCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // Do not re-request the same save if already saving
        if (filename.equals(savingFile)) {
            // A request for the file already being saved is dropped. A different name still starts
            // a second save, and savingFile then tracks only the newer one.
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast needs the store to be an AudioCacheMap, which it is wherever this class assigns
        // the field.
        intent.putExtra("com.ixnerio.kambi.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
        saving = true;
        // savingFile is set before the helper starts, so a repeat call in the meantime is already
        // dropped.
        savingFile = filename;
        startService(intent);
    }

    // Load some saved audio download cache
    // Existing contents will be overwritten
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        // Do not re-request the same load if already loading
        if (filename.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // Cancel the deferred load if it matches the currently loading file
        if (filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    // Cancel requested download of a certain media
    public final void cancelDownload (final String from_uri) {
        if (null == cache) {
            return;
        }
        if (null == from_uri || from_uri.length() == 0) {
            return;
        }

        CacheItem.Status status = cache.getStatus(from_uri);
        // Only a download reported as DOWNLOADING is cancelled; QUEUED or finished items are left
        // alone. The record becomes CANCELLED when the downloader's CANCELLED broadcast arrives.
        if (status == CacheItem.Status.DOWNLOADING) {
            // The intent is addressed explicitly to FileDownloader with the cancel action and no
            // data URI.
            Intent intent = new Intent("com.ixnerio.kambi.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
            startService(intent);
        }
    }

    final void broadcastStatus(final String from_uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, and the URI goes under the FILE extra.
        intent.putExtra("com.ixnerio.kambi.extra.STATUS", status.name());
        intent.putExtra("com.ixnerio.kambi.extra.FILE", from_uri);
        sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This generic error carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell
        // which file failed.
        intent.putExtra("com.ixnerio.kambi.extra.FILE", "");
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnerio.kambi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the cache file name whose save or load was cancelled.
        intent.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are only acted on for URIs that already have a record in the store; any other
         * URI is ignored.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixnerio.kambi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");
                if (null != from_uri && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.ixnerio.kambi.extra.TO_PATH");
                        // The record moves to DOWNLOADING, and the downloader's URI and path are
                        // re-broadcast under this service's DOWNLOADING action.
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADING);
                        Intent downloading = new Intent();
                        downloading.setAction("com.ixnerio.kambi.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
                        downloading.putExtra("com.ixnerio.kambi.extra.TO_PATH", to_path);
                        sendBroadcast(downloading);
                    }
                }
            }
            if ("com.ixnerio.kambi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");
                if (null != from_uri && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        String to_path = intent.getStringExtra("com.ixnerio.kambi.extra.TO_PATH");
                        // The record is marked persisted before its status becomes DOWNLOADED, so
                        // code reacting to the status change already sees the file as stored.
                        cache.setPersisted(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.Status.DOWNLOADED);

                        // The autoplay flag travels from the original download request through
                        // FileDownloader and back into the DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.ixnerio.kambi.extra.AUTOPLAY", false);

                        Intent downloaded = new Intent();
                        downloaded.setAction("com.ixnerio.kambi.AudioCache.broadcast.DOWNLOADED");
                        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        downloaded.putExtra("com.ixnerio.kambi.extra.FROM_URI", from_uri);
                        downloaded.putExtra("com.ixnerio.kambi.extra.TO_PATH", to_path);
                        downloaded.putExtra("com.ixnerio.kambi.extra.AUTOPLAY", autoplay);
                        sendBroadcast(downloaded);
                    }
                }
            } else
            if ("com.ixnerio.kambi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");
                if (null != from_uri && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        // A cancel only changes the status; the status relay produces the only
                        // broadcast about it.
                        cache.setStatus(from_uri, CacheItem.Status.CANCELLED);
                    }
                }
            } else
            if ("com.ixnerio.kambi.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.ixnerio.kambi.extra.FROM_URI");
                if (null != from_uri && from_uri.length() > 0) {
                    if (cache.contains(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.Status.ERROR);

                        String error = intent.getStringExtra("com.ixnerio.kambi.extra.ERROR_MESSAGE");

                        // A non-empty downloader message is passed on with the URI; otherwise the
                        // generic error without file or message is sent.
                        if (null != error && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ixnerio.kambi.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ixnerio.kambi.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.ixnerio.kambi.extra.FILE", from_uri);
                            sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Replies count only when their FILENAME matches savingFile. On SAVED, CANCELLED or ERROR
         * alike the save state is cleared and any deferred load starts, so a file switch goes
         * ahead even if the save failed.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixnerio.kambi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    Intent saved = new Intent();
                    saved.setAction("com.ixnerio.kambi.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    saving = false;
                    savingFile = "";
                    // Load a deferred filename if it exist
                    if (null != pendingFile && pendingFile.length() > 0) {
                        // loadCache already clears pendingFile when it starts that load; clearing
                        // it here also covers the case where loadCache returned early, for example
                        // because that file was already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.ixnerio.kambi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    // Load a deferred filename if it exist
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else
            if ("com.ixnerio.kambi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    // Load a deferred filename if it exist
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Replies count only when their FILENAME matches loadingFile; CANCELLED and ERROR leave
         * loadedFile and the current store unchanged.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixnerio.kambi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The store from the intent replaces the current one entirely, so records
                    // added or changed after the load started are not kept.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.ixnerio.kambi.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // Listen on data changes in the cache object
                    cache.setListener(new CacheStoreListener() {
                        @Override public final void onStatusChanged (String from_uri, CacheItem.Status status) {
                            broadcastStatus(from_uri, status);
                            if (null != listener) {
                                listener.onStatusChanged(from_uri, status);
                            }
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.ixnerio.kambi.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.ixnerio.kambi.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    loading = false;
                    // The load state is cleared only after LOADED has been broadcast.
                    loadingFile = "";
                }
            } else
            if ("com.ixnerio.kambi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else
            if ("com.ixnerio.kambi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnerio.kambi.extra.FILENAME");
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
