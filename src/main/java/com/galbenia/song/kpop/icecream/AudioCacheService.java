/*
 * Keeps the map of downloaded audio files for the selected cache file and runs the work around it
 * in four helper services: FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, all started by intents. Their results come back as local broadcasts to four
 * inner receivers, which onCreate registers and onDestroy unregisters. The receivers update the
 * map and send AudioCache.broadcast actions to clients. State shared across these paths: the
 * current map and its filename, a static registry of maps by filename, the set of pending download
 * URIs, and a download counter that keeps a foreground notification up. Two timestamps decide
 * whether a save is needed, and a save runs when the counter reaches zero and when the service is
 * destroyed.
 */
package com.galbenia.song.kpop.icecream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.galbenia.song.kpop.icecream.AudioCacheMap.DeleteListener;
import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind, and onBind wraps this instance in a ServiceBinder, or they can send intents
 * whose actions onStartCommand dispatches. Everything except the static registry methods relies on
 * onCreate having set localBroadcastManager, and the receivers rely on onCreate having registered
 * them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry mapping each cache filename to its map, so it is shared by every instance
     * and outlives onDestroy. It stays null until registerCache first runs. ConcurrentHashMap
     * accepts no null keys or values, which is why registerCache screens out empty names and turns
     * a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * URIs with a download under way, either started by enqueueDownload or reported as
	 * DOWNLOADING. The field is null rather than empty: each removal path resets it to null once
	 * the set becomes empty, and addPendingDownload creates it again on demand.
	 */
	private Set<String> pendingDownloads;

    /**
     * Name of the cache file whose map is held in cache, or empty when none is selected.
     * saveIfChanged saves under this name. enqueueDownload tags every download with it, so the
     * receivers can tell a result for the current map from one for another file.
     */
    String currentFilename = "";

    /**
     * Counts the downloads that enqueueDownload started under the foreground notification; a call
     * that starts none lowers it again at once, saving nothing. Each pending download that
     * finishes, is cancelled or fails lowers it. At zero or below it is reset to 0, unsaved
     * changes are saved and the foreground notification is removed.
     */
    private int activeDownloads;

    // Cache file waiting to be loaded once the running save has finished:
    private String pendingFilename = "";

    /**
     * Both hold System.currentTimeMillis() values and start at 0. Any status change sets
     * lastChangeTime. Only a SAVED result for the file being saved sets lastSaveTime, to the time
     * that save started. A change later than that counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Obtained in onCreate. The PROGRESS handler uses it to repost the download notification under
     * the id that startForeground used.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update changes the same
     * builder. Values set by one call, such as the content text, stay until another call
     * overwrites them.
     */
    private NotificationCompat.Builder           notificationBuilder;

    // Cached LocalBroadcastManager instance used by the service:
    LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null only while registered; onDestroy checks it before unregistering and then clears it.
     */
    private FileDownloaderReceiver downloaderReceiver;


    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File that AudioCacheSaver is saving now, or empty. While it is set, startSave drops further
     * requests for the same name. A SAVED, CANCELLED or ERROR broadcast clears it only when its
     * FILENAME matches.
     */
    private String savingFilename;
    // When the running save started; SAVED sets lastSaveTime to it.
    private long savingStartTime;


    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File that AudioCacheLoader is loading now, or empty. startLoad uses it to skip a second
     * request for the same file. The plain LOADED, CANCELLED, FILE_NOT_FOUND and ERROR handlers
     * clear it when the name matches.
     */
    private String                   loadingFilename;


    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When non-null, it receives each status change after the local broadcast has gone out.
     */
    private StatusListener externalListener;

    // Receives status changes from the cache map and broadcasts them.
    private StatusListener cacheStatusListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheStatus newStatus) {

                // Once this timestamp is newer than lastSaveTime, hasUnsavedChanges reports true.
                // It stays true until a save that started after this moment completes.
                lastChangeTime = System.currentTimeMillis(); // keep track of last time cache changed.
                
                Intent resultIntent = new Intent();
                resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.STATUS_CHANGE");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status travels as the enum constant's name, so a receiver must turn it back
                // with CacheStatus.valueOf.
                resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.STATUS", newStatus.name());
                resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILE", filename);
                localBroadcastManager.sendBroadcast(resultIntent);

                if (externalListener != null)
                    externalListener.onStatusChanged(filename, newStatus);
            }
        };

    // Callback from AudioCacheMap for deletion events broadcast to the local AudioCache client:
    private DeleteListener deleteListener = new DeleteListener() {
            @Override
            public final void onDeleted(String fromURI, String toPath, boolean success) {
                // On success clients get DELETED with both the URI and the path. On failure they
                // get an ERROR whose message is the string resource formatted with the path.
                if (success) {
                    broadcastDeleted(fromURI, toPath);
                }
                else
                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
            }
        };

    /**
     * Built by the field initializer before onCreate runs, so onCreate finds a non-null map and
     * only attaches its status listener. The delete listener is attached here through the
     * constructor.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    
    /**
     * Every call raises the counter by one and posts the notification through startForeground
     * under the same id, which replaces any earlier one. Each call must later be matched by one
     * decrement: hideForegroundNotification, or a finish, cancel or error of a pending download.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    // Undoes showForegroundNotification for a request that starts no download.
    private void hideForegroundNotification() {

        // Pre-decrement and then clamp, so an extra decrement cannot leave a negative count for
        // the next download. This path removes the notification but does not save, unlike the
        // receiver paths that reach zero.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves under currentFilename, and only when a change is newer than the last completed save.
     * If currentFilename is empty, startSave returns without doing anything.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSave(currentFilename, cache);
        }
    }

    /**
     * Saves with no change check. startSave registers the current map under the given name, so
     * from then on that name refers to the current map in the registry.
     */
    final void saveFile(String filename) {

        startSave(filename, cache);
    }

    /**
     * The map is passed in explicitly, but every caller in this class passes the current cache.
     */
    private void startSave(String filename, AudioCacheMap cache) {
    	
    	// Without a name there is nothing to save, and without a map there is nothing to register.
    	if (filename == null || filename.length() == 0 || cache == null) return;
    	
    	// A second request for a file already being saved is dropped, not queued; the later state
    	// goes out on the next save.
    	if (filename.equals(savingFilename)) {
    		return;
    	}
    	
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);

        // The saver intent carries only the filename, so the map is put in the static registry
        // first, where getCacheMap(filename) can return it.
        registerCache(filename, cache);

        saverIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILENAME", filename);

        savingFilename = filename;
        // The start time is recorded before the service starts, and SAVED copies it into
        // lastSaveTime. Example: the save starts at 1000, a status changes at 1500, and SAVED
        // arrives at 2000. lastSaveTime becomes 1000, and 1500 > 1000 keeps the change unsaved.
        savingStartTime = System.currentTimeMillis();

        // ContextCompat calls startForegroundService on API 26 and above and startService below
        // that.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    final void startLoad(String filename) {
        
        if (filename == null || filename.length() == 0) return;

        // Repeated requests for the file already loading are ignored until a loader result clears
        // loadingFilename.
        if (filename.equals(loadingFilename)) {
            return;
        }
    	
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        loaderIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILENAME", filename);

        // Set before starting the loader, so that a request arriving before the result is seen as
        // a duplicate.
        loadingFilename = filename;

        startService(loaderIntent);

        // A file that was waiting for a save to finish is no longer waiting once its load has been
        // started.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * A null map removes the filename's entry. A null or empty filename is ignored. The registry
     * is created lazily on the first valid call.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {
            
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            
            }

            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(filename, cacheMap);
                else
                    cacheMaps.remove(filename);
            }            
        }
   }


    public static AudioCacheMap getCacheMap(String filename) {

        // Returns null when the name is null or empty, when the registry has not been created yet,
        // or when the name has no entry.
        return (filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null);
    }


    static int defaultCacheSize() {
        return 1024;
     }
 
    
    /**
     * Makes filename the current file. With no registered map, it starts an empty one and loads
     * the file into the registry asynchronously. With a registered map, it takes that map over,
     * first merging the outgoing map into it when savePrevious is set.
     */
    final void selectFile(String filename, boolean savePrevious) {
        
        AudioCacheMap cacheMap = getCacheMap(filename);           

        // In this branch the previous map is simply replaced, whatever savePrevious says. The
        // loader's LOADED result later calls selectFile again, and that call finds the registered
        // map.
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

            cache.statusListener = cacheStatusListener;

            registerCache(filename, cache);

            startLoad(filename);
        }
        else {
            // The listeners are reattached because onDestroy detaches them from the current map,
            // and a map taken from the registry may not carry this instance's listeners.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // The merge is skipped when both references are the same map, since merging a map into
            // itself has nothing to add.
            if (savePrevious && cache != null && cacheMap != cache) {
                cacheMap.merge(cache);
            }

            cache = cacheMap;
        }

        // Set in both branches, so later downloads and saves are tagged with the new file.
        currentFilename = filename;

    } 

    private boolean hasUnsavedChanges() {

        // Both fields start at 0, so the first status change makes this true until a save
        // completes.
        return lastChangeTime > lastSaveTime;
    }

	private void addPendingDownload(String fromURI) {
		
		if (pendingDownloads == null) {
			// Created lazily; the receivers set it back to null once the set is empty. Adding a
			// URI already in the set changes nothing.
			pendingDownloads = new ArraySet<String>();
		}
		
		pendingDownloads.add(fromURI);
        
    }

    final boolean isPendingDownload(String fromURI) {
        // Null-safe for both the set and the URI, because the set is null whenever nothing is
        // pending.
        return (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI));
    }

    /*
     * Start a download of the specified URI. Calls enqueueDownload below
     * with overwrite and autoplay set to false.
     */
    public final boolean cacheFile(String fromURI) {
        // No autoplay intent is passed, so nothing is started when the download finishes.
        return enqueueDownload(fromURI, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and above.
            // setOnlyAlertOnce keeps the frequent progress updates from alerting again, and
            // setOngoing stops the user from dismissing the notification while downloads run.
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /*
     * Start a download of the specified URI with the FileDownloader service, unless the file
     * is already cached and overwrite is false.
     */
    public final boolean enqueueDownload(final String fromURI, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        
        // A URI already pending returns true without raising the counter again, so each download
        // is counted exactly once.
        if (isPendingDownload(fromURI)) 
            return true;

        // The content text is cleared because the shared builder may still hold the file name from
        // an earlier progress update.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The notification and the counter go up before any of the checks below; a call that
        // starts no download takes them down again.
        showForegroundNotification(notification);

        // A null map, or a null or empty URI, falls through to the final
        // hideForegroundNotification and returns false.
        if (cache != null && fromURI != null && fromURI.length() > 0) {

            String toPath = null;
    
            // An existing copy is reused only when overwrite is false and the map flags the URI as
            // cached.
            if (!overwrite && cache.isCached(fromURI)) {
                
                toPath = cache.getPath(fromURI);
            
                File cacheFile = new File(toPath);
              
                // If the flag says cached but the file is gone, the code falls through and
                // downloads the file again to a new path.
                if (cacheFile.exists()) { 
                    
                    cache.setStatus(fromURI, CacheStatus.READY);
                    
                    broadcastAlreadyInCache(fromURI, toPath);
                    
                    hideForegroundNotification();

                    return true;
                }
            }
        
            // The counter raised above is lowered again before reporting failure, so no
            // notification is left behind.
            if (!NetworkChecker.isAvailable()) {
                hideForegroundNotification();
                return false;
            }
            
            // QUEUED goes through the map, which makes the change visible to clients before the
            // downloader service starts.
            cache.setStatus(fromURI, CacheStatus.QUEUED);

            // The result of mkdirs is ignored; it returns false when the directory already exists,
            // and that case is harmless here.
            new File(cache.getDirectory()).mkdirs();
            
            // A fresh path is stored in the map first, so TO_PATH below reads back exactly what
            // the map now records.
            toPath = cache.newPath(fromURI);

            cache.setPath(fromURI, toPath);

            Intent i= new Intent(this, FileDownloader.class);
            
            i.putExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI", fromURI);
            i.putExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH", cache.getPath(fromURI));
            i.putExtra("com.galbenia.song.kpop.icecream.extra.ACCEPT_HEADER", "audio/*");
            i.putExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY", autoplay);
            // This tag is how FileDownloaderReceiver decides whether the result belongs to the
            // current map. If another file has been selected by the time the download finishes,
            // the result goes to AudioCacheUpdater for the tagged file.
            i.putExtra("com.galbenia.song.kpop.icecream.extra.AUDIO_CACHE_FILENAME", currentFilename);
            i.putExtra("com.galbenia.song.kpop.icecream.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null)
                i.putExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY_INTENT", playIntent);     
       
            // The downloader always receives false here. The overwrite argument only decides
            // whether an existing cached copy is reused above.
            i.putExtra("com.galbenia.song.kpop.icecream.extra.OVERWRITE", false);
            
            ArrayList<String> badMimeTypes = new ArrayList<String>();
            badMimeTypes.add("text/html");

            i.putStringArrayListExtra("com.galbenia.song.kpop.icecream.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

            startService(i);

            // From here on, isPendingDownload(fromURI) is true. A repeat request returns early,
            // and the downloader's final broadcast lowers the counter.
            addPendingDownload(fromURI);

            return true;
        }
        
        hideForegroundNotification();

        return false;
    }

    public final boolean deleteFromCache(final String fromURI) {

        // Returns false without touching the map when there is no map, no URI, or no network.
        if (cache == null || fromURI == null || fromURI.length() == 0 || !NetworkChecker.isAvailable())
            return false;
       
        // Returns true for any cached entry, even one with an empty path where nothing was
        // changed. Returns false for an entry that is not flagged as cached.
        if (cache.isCached(fromURI)) {

            final String toPath = cache.getPath(fromURI);
            
            if (toPath != null && toPath.length() > 0) {

                final File cacheFile = new File(toPath);
           
                if (cacheFile.exists())
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean success) {
                                if (success) {

                                    // Clearing the cached flag and setting READY lets
                                    // enqueueDownload fetch the file again.
                                    cache.setCached(fromURI, false);
                                    cache.setStatus(fromURI, CacheStatus.READY);
                                    broadcastDeleted(fromURI, toPath);

                                }
                                else
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }).execute(new String[] {toPath});
                else {
                    // The file is already missing, so only the flags are reset and no DELETED
                    // broadcast is sent.
                    cache.setCached(fromURI, false);
                    cache.setStatus(fromURI, CacheStatus.READY);
                }
                
            }

            return true;

        }

        return false;
    }

    /*
     * Returns base directory path of a download cache directory.
     */
    public final String getCacheDirectory() {
        // Returns an empty string once onDestroy has cleared cache.
        return (cache != null ? cache.getDirectory() : "");
    }

    /*
     * Returns the CacheItem for the given URL, or the default item if there is no cache map.
     */
    public final CacheItem getCacheItem(String fromURI) {

        // Without a map it returns CacheItem.empty() rather than null, so callers need no null
        // check.
        return (cache != null ? cache.getItem(fromURI) : CacheItem.empty());
    }

    public final boolean isDownloaded(String fromURI) {
        
        // isDownloaded asks the map's contains, while isInCache asks its isCached flag. These are
        // two separate checks on the map.
        return (cache != null ? cache.contains(fromURI) : false);
    }
    
    public final boolean isInCache(String fromURI) {
        return (cache != null ? cache.isCached(fromURI) : false);
    }

    /*
     * Sets the cache flag value representing "already saved".
     */
    public final void setCacheFlag(String fromURI, boolean cached) {
        // Like the other setters below, this does nothing once cache is null after onDestroy.
        if (cache != null)
            cache.setCached(fromURI, cached);
    }

    /*
     * Sets the progress value for a download.
     */
    public final void setProgress(String fromURI, int progress) {
        if (cache != null)
            cache.setProgress(fromURI, progress);
    }


    /*
     * Sets the download status for a download.
     */
    public final void setStatus(String fromURI, CacheStatus status) {
        if (cache != null) { 
            cache.setStatus(fromURI, status);
        }
    }    

    /**
     * Both values are passed to the map in one call.
     */
    public final void setProgressAndStatus(String fromURI, int progress, CacheStatus status) {
        if (cache != null)
            cache.setProgressAndStatus(fromURI, progress, status);
    }

    public final String getCachePath(String fromURI) {
        // Returns an empty string rather than null when there is no map.
        return (cache != null ? cache.getPath(fromURI) : "");
    }

    public final String getCacheFileName(String fromURI) {
        
        return (cache != null ? cache.getFileName(fromURI) : "");
    }
        
    /*
     * Called by the system when the service is no longer started or bound and needs to be shut down.
     */
    @Override
    public void onDestroy() {

        // Unregister the broadcast receivers:
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so no broadcast arriving during teardown can act
            // on a map that is about to be detached.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver =  null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving and loading names means a later instance is not blocked by
            // requests this one started.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // Must run before cache is set to null, because startSave returns early on a null map. The
        // save's result broadcast is not seen here, since the saver receiver is already
        // unregistered.
        saveIfChanged();

        if (cache != null) {
            // The map stays reachable through the static registry after the service is gone, so it
            // is detached from this instance's listeners.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        
        cache =  null;

        super.onDestroy();
        
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Does nothing beyond the default; downloads in flight continue until their services
        // finish.
        super.onTaskRemoved(rootIntent);
    }

    /*
     * Called by the system when memory is low.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * Called by the framework when the service is first created.
     */                
    @Override
    public void onCreate() {

        super.onCreate();

        // Fetched first, because every receiver registration below and every broadcast method uses
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Needed on Android 8.0 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel id must match the one used in getNotificationBuilder. Low importance and
            // the settings below keep the download notification silent, without lights, badge or
            // vibration, and hidden on the lock screen.
            NotificationChannel notificationChannel =  new NotificationChannel("audio_cache", 
                                                                               getString(R.string.audio_manager_notification_channel), 
                                                                               NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        
        }

        // The field initializer has usually created the map already. A new one is built only if
        // the field is null or holds the shared AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Attached here because the field initializer passes only the delete listener.
        cache.statusListener = cacheStatusListener;

        // If our download broadcast receiver is not set yet, use the LocalBroadcastManager mechanism to register to get notified 
        // about the progress and result of file downloads:
        if (downloaderReceiver == null) {

            // One receiver handles all five downloader actions; FileDownloaderReceiver.onReceive
            // tells them apart by action string.
            IntentFilter filter = new IntentFilter("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                localBroadcastManager.registerReceiver(downloaderReceiver, filter);

            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.SAVED");
            
            filter.addAction("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with registration, so the first startSave is never blocked by a
                // stale name.
                savingFilename = "";

            }
        }

        if (loaderReceiver == null) {

            IntentFilter loadFilter = new IntentFilter("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.LOADED");
            
            loadFilter.addAction("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                // Reset for the same reason, so the first startLoad is not taken for a duplicate.
                loadingFilename = "";
            }
        }

        // Register for the results of the AudioCacheUpdater service:
        if (updaterReceiver == null) {

            // These results arrive for downloads handed to AudioCacheUpdater because they belonged
            // to a cache file that was no longer current.
            IntentFilter filter = new IntentFilter("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.SAVED");
         
            filter.addAction("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver, filter);

            }
        }
    }

    /*
     * Called by the system when a call to startService() was made with an Intent for this service.
     */                
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        /*
         *  The START action needs no work; the other actions are handled below.
         */
       
        String action = intent.getAction();
        
        if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.START")) {
        }
        else if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.SAVE_CACHE")) {

            // A missing or empty FILENAME falls back to currentFilename. If that is empty too,
            // startSave ignores the request.
            String filename = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

            if ((filename == null || (filename != null && filename.length() == 0)) && currentFilename !=null && currentFilename.length() > 0) 
                filename = currentFilename;

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last completed save.
            if (!intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) 
                saveFile(filename);

        }
        else if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.LOAD_CACHE")) {

            // Uses the same currentFilename fallback as SAVE_CACHE.
            String filename = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

            if ((filename == null || (filename != null && filename.length() == 0)) && currentFilename !=null && currentFilename.length() > 0) 
                filename = currentFilename;

            // A file that is not the current one becomes current, and selectFile starts its load.
            if (filename != null && !filename.equals(currentFilename))
                selectFile(filename, true);
            else
                startLoad(filename);

        }
        else if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.DOWNLOAD")) {

            // OVERWRITE and AUTOPLAY default to false when the extras are absent, and a missing
            // AUTOPLAY_INTENT arrives as null.
            enqueueDownload(intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI"),
                            intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.galbenia.song.kpop.icecream.AudioCache.action.DELETE")) {
            // The boolean result is dropped; success or failure reaches clients only through the
            // DELETED or ERROR broadcasts.
            deleteFromCache(intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI"));
        }

        return START_NOT_STICKY; // not restarted by the system once killed.
    }
    
    @Override
    public IBinder onBind(Intent intent) {
     
        // Each bind creates a new binder that wraps this same service instance.
        return  new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
     
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Sent when the downloader reports DOWNLOADED for a map this service tracks, and when
     * AudioCacheUpdater reports SAVED.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {

        /*
         * Notify the AudioCache client that a file has been downloaded:
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.DOWNLOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);

    }

    /**
     * Lets a client that asked for a download use the existing file, whose path is in TO_PATH.
     */
    private void broadcastAlreadyInCache(String fromURI, String toPath) {

        /*
         * Notify the AudioCache client that the requested file is already in the cache:
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.ALREADY_IN_CACHE");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }
   
    /**
     * The FILENAME extra names the file whose load completed. In the merge case it is the merged
     * file, not currentFilename.
     */
    final void broadcastLoaded(String filename) {

        /*
         * Request that the AudioCache client is notified that the loading of the requested cache file has completed:
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.LOADED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Used for both save and load cancellations; the action does not say which of the two was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {

        /*
         * Notify the AudioCache client that the operation on the cache file was cancelled:
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.CANCELLED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    final void broadcastDeleted(String fromURI, String toPath) {

        /*
         * Request that the AudioCache client is notified that a cached file has been deleted.
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.DELETED");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI", fromURI);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Sends FILE as an empty string and no ERROR_MESSAGE, so a client cannot tell which file
     * failed.
     */
    final void broadcastError() {

        /*
         * Notify the AudioCache client that an error occurred.
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILE", "");
        localBroadcastManager.sendBroadcast(resultIntent);

    }

    /**
     * The FILE extra receives whatever the caller passes: a URI from the delete paths, or a cache
     * filename.
     */
    final void broadcastErrorMessage(String filename, String message) {

        /*
         * Notify the AudioCache client of an error with a message.
         */
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.ERROR_MESSAGE", message);
        resultIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(resultIntent);

    }

    /**
     * Maps downloader progress and results onto the map and the foreground counter. The
     * DOWNLOADING case uses a plain if, so it is checked separately from the else-if chain that
     * starts at DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.AUDIO_CACHE_FILENAME");

            // True only when the download was tagged with the file that is current now. A result
            // for another file is still applied when the current map already has the URI.
            boolean currentCache = thisFile != null && thisFile.equals(currentFilename);

            if ("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {

                    if (currentCache || cache.contains(fromURI)) {

                        String toPath = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH");

                        cache.setStatus(fromURI, CacheStatus.DOWNLOADING);

                        // Marks the URI pending, so a new enqueueDownload for it returns early
                        // while the download runs.
                        addPendingDownload(fromURI);

                        Intent i = new Intent();
                        i.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI", fromURI);
                        i.putExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(i);
                    
                    }

                }

            } // DOWNLOADING CASE.

            if ("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                
                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI");
                
                if (fromURI != null && fromURI.length() > 0) {
                
                    if (currentCache || cache.contains(fromURI)) {

                        String toPath = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH");
                    
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the flag.
                        cache.setCached(fromURI, true);
                        cache.setStatus(fromURI, CacheStatus.DOWNLOADED);

                        // If requested by the client, start up the content once we finish downloading it:
                        if (intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY", false)) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {

                                try {
                                    // A PendingIntent cancelled by its owner throws
                                    // CanceledException; it is swallowed, so playback is simply
                                    // not started.
                                    autoplayIntent.send();
                                } 
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the removal below, because after the removal
                        // isPendingDownload would always report false for this URI.
                        boolean isActiveDownload = false;

                        if (currentCache || isPendingDownload(fromURI))
                            isActiveDownload = true;

                        if (pendingDownloads != null) {
                            
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromURI, toPath);
                    
                        // Example: two downloads raise the counter to 2. The first finish lowers
                        // it to 1 and keeps the notification. The second lowers it to 0, saves if
                        // anything changed, and removes the notification.
                        if (isActiveDownload) {

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This can run even after the block above has updated the current map, when
                    // that map already contained the URI.
                    if (!currentCache) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there:
                        String toPath = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH");
                    
                        // The updater needs all three values: the target cache file, the key, and
                        // the downloaded path.
                        if (thisFile != null && !thisFile.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        
                            Intent updateIntent = new Intent("com.galbenia.song.kpop.icecream.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        
                            if (intent != null) {
                                // Copying all of the downloader's extras forwards AUTOPLAY and
                                // AUTOPLAY_INTENT among them, and the three puts below then set
                                // the target file, key and path.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent.putExtra("com.galbenia.song.kpop.icecream.extra.AUDIO_CACHE_FILENAME", thisFile)
                                                                 .putExtra("com.galbenia.song.kpop.icecream.extra.KEY", fromURI)
                                                                 .putExtra("com.galbenia.song.kpop.icecream.extra.PATH", toPath));
                        }
                    }
                }
            } // DOWNLOADED CASE.
            
            else if ("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) { 

                    if (currentCache || cache.contains(fromURI)) {
                        // Defaults of 0 are used when an extra is missing, so the notification is
                        // still built.
                        long bytesDownloaded = intent.getLongExtra("com.galbenia.song.kpop.icecream.extra.PROGRESS_BYTES", 0L); // use default value of zero in case of error
                        long bytesTotal = intent.getLongExtra("com.galbenia.song.kpop.icecream.extra.TOTAL_BYTES", 0L); // use default value of zero in case of error
                        String toPath = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.TO_PATH");
                        String fileName = "";

                        if (toPath != null) {
                            // Keeps only the last path segment for the notification text. Example:
                            // "/dir/a/song.mp3" gives "song.mp3", and a path with no '/' or '\' is
                            // shown whole.
                            int i = toPath.lastIndexOf('/');

                            if (i < 0) {
                                i = toPath.lastIndexOf('\\');
                            }

                            if (i >= 0) {
                                fileName = toPath.substring(i + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                    
                        Notification n = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)bytesTotal, (int)bytesDownloaded, false)
                            .build();
                         
                        // Uses the id passed to startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                     
                    }
                }

            } // PROGRESS CASE.

            else if ("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) { 

                    if (currentCache || cache.contains(fromURI)) {
                       
                        // The status is changed even for a URI that was never pending, as long as
                        // the map knows it.
                        cache.setStatus(fromURI, CacheStatus.CANCELLED);

                        // Only downloads counted as active lower the counter; otherwise the count
                        // would fall below the number still running.
                        if (currentCache || isPendingDownload(fromURI)) {

                            if (pendingDownloads != null) {
                                
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } // CANCELLED CASE.

            else if ("com.galbenia.song.kpop.icecream.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) { 

                    if (currentCache || cache.contains(fromURI)) {
                        
                        cache.setStatus(fromURI, CacheStatus.ERROR);

                        // A non-empty downloader message is passed on with the URI; otherwise the
                        // message-less broadcastError is used.
                        String message = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {

                            /*
                             * Pass the downloader's error message on to the AudioCache client:
                             */
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.galbenia.song.kpop.icecream.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILE", fromURI);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();

                        // Same cleanup as the CANCELLED case: drop the URI from the pending set
                        // and lower the counter, saving and removing the notification at zero.
                        if (currentCache || isPendingDownload(fromURI)) {
                            
                            if (pendingDownloads != null) {
                                
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }                    
            } // ERROR CASE.

        } // onReceive() method.
    
    } // class FileDownloaderReceiver

    /**
     * Acts only on results for the file named in savingFilename, so results for other files are
     * ignored. After a matching result it starts any load that was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // A SAVED for any other name leaves lastSaveTime untouched, so the changes still
                // count as unsaved.
                if (thisFile != null && thisFile.equals(savingFilename)) {

                    // Mark the time that this save started; changes made since then are still unsaved:
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    // Clients get their own SAVED broadcast, carrying the file that was written.
                    savedIntent.setAction("com.galbenia.song.kpop.icecream.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.galbenia.song.kpop.icecream.extra.FILENAME", thisFile);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    
                    // Cleared before the waiting load starts, so the next startSave for this file
                    // is not dropped.
                    savingFilename = "";

                    // If we have a filename stored for a pending load, start the load now:

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }

                }

            }
             
            else if ("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // A cancelled save leaves lastSaveTime unchanged, so saveIfChanged will try again
                // later.
                if (thisFile != null && thisFile.equals(savingFilename)) {
                    
                    broadcastCancelled(thisFile);

                    savingFilename = "";

                    // If we have a filename stored for a pending load, start the load now:

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            else if ("com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // A failed save also leaves lastSaveTime unchanged, and clients get
                // broadcastError, which carries no file name.
                if (thisFile != null && thisFile.equals(savingFilename)) {
                    
                    broadcastError();

                    savingFilename = "";

                    // If we have a filename stored for a pending load, start the load now:

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoad(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
      
        }

    }

    /**
     * A LOADED with MERGE_AND_DELETE folds another file's map into the current one and removes
     * that file. A plain LOADED takes effect only for the current file. The other results clear
     * loadingFilename when the file matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                if (thisFile != null && thisFile.length() > 0) {

                    // Merging happens only when the registry holds a map for thisFile and thisFile
                    // is not the current file. Otherwise nothing is changed or broadcast.
                    if (intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.MERGE_AND_DELETE", false)) {
                       
                        boolean merged = false;

                        // Merge the loaded map into the active one, then delete its file:
                        if (thisFile != null && thisFile.length() > 0 && !thisFile.equals(currentFilename)) {

                        AudioCacheMap newMap = getCacheMap(thisFile);

                            if (newMap != null) {

                                if (newMap != null) {
                                    
                                    // The loaded map becomes the current one, so it needs this
                                    // service's listeners.
                                    newMap.deleteListener = deleteListener;
                                    newMap.statusListener = cacheStatusListener;

                                    // The old current map is merged into the loaded map, which
                                    // then becomes the current one. It is registered under
                                    // currentFilename, so from now on that name maps to the merged
                                    // result.
                                    if (newMap != cache && cache != null)
                                        newMap.merge(cache);

                                    cache = newMap;

                                    registerCache(currentFilename, cache);
                                }

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File cacheDataFile = getFileStreamPath(thisFile);
                                String cacheDataPath = cacheDataFile.getAbsolutePath();
                                
                                if (cacheDataFile.exists()) {

                                    // The deletion result is ignored; the map has already been
                                    // merged either way.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }}).execute(new String[] {cacheDataPath});
                                }

                                // Records in preferences that this file no longer exists.
                                markCacheNotFound(AudioCacheService.this, thisFile);

                                if (thisFile != null && thisFile.length() > 0 && cacheMaps != null) {
                                    // Once merged, the map lives on only under currentFilename, so
                                    // the merged file's name is dropped from the registry.
                                    cacheMaps.remove(thisFile); // drop the merged map from the static list.
                                }

                                merged = true;
                            }
                    
                        }
                        
                        if (merged) {

                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under currentFilename.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(thisFile);
                        }

                    }
                    else if (thisFile.equals(currentFilename)) {
                        
                        // Finds the loaded map in the registry, attaches the listeners, and merges
                        // the previous current map into it if the two differ.
                        selectFile(thisFile, true);
                        
                        if  (thisFile.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // The merged state differs from what was on disk, so it is marked unsaved.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(thisFile);

                        loadingFilename = "";
                    
                    }

                }

            }

            else if ("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // Only the load being tracked is reported; a CANCELLED for any other file is
                // ignored.
                if (thisFile != null && thisFile.equals(loadingFilename)) {
                    
                    broadcastCancelled(thisFile);

                    loadingFilename = "";
      
                }
            }
             
            else if ("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // For a merge load, a missing file is only marked not found and nothing is
                // broadcast. For a plain load, an error is broadcast if the file matches
                // loadingFilename.
                if (intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.MERGE_AND_DELETE", false)) {
                    markCacheNotFound(AudioCacheService.this, thisFile);
                }
                else if (thisFile != null && thisFile.equals(loadingFilename)) {
                    
                    broadcastError();

                    loadingFilename = "";
                }
            }


            else if ("com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String thisFile = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.FILENAME");

                // Errors from merge loads are dropped. Plain loads report an error only when the
                // file matches loadingFilename.
                if (!intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.MERGE_AND_DELETE", false) && thisFile != null && thisFile.equals(loadingFilename)) {
                    
                    broadcastError();

                    loadingFilename = "";
                }
            }
          
        }

    }

    /**
     * Handles downloads that finished for a cache file other than the current one. The pending set
     * and the counter are decided by isPendingDownload alone, and only SAVED tells clients
     * anything.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();

            if ("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // The updater echoes the URI as KEY and the file path as PATH, the extras
                // FileDownloaderReceiver added to its intent.
                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.KEY");
                
                if (fromURI != null && fromURI.length() > 0) {
                    
                    String toPath = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.PATH");

                    // If requested by the client, start up the content once we finish downloading it:
                    if (intent.getBooleanExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY", false)) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.galbenia.song.kpop.icecream.extra.AUTOPLAY_INTENT");
                        
                        if (autoplayIntent != null) {

                            try {
                                autoplayIntent.send();
                            } 
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Decided before the removal below, which would otherwise make
                    // isPendingDownload report false for this URI.
                    boolean downloading = false;

                    if (isPendingDownload(fromURI)) {
                        
                        if (pendingDownloads != null) {
                            
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloading = true;
                    }


                    // Clients hear of the download even when it was not pending here, because
                    // another cache file's map has now recorded it.
                    broadcastDownloaded(fromURI, toPath);
                    
                    if (downloading) {
                        
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // A cancelled update only releases the pending entry and the counter; clients are
                // not told.
                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {
                    
                    if (isPendingDownload(fromURI)) {
                        
                        if (pendingDownloads != null) {
                            
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                                       
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // An update error is handled the same way: pending cleanup and counter, with no
                // client broadcast.
                String fromURI = intent.getStringExtra("com.galbenia.song.kpop.icecream.extra.KEY");

                if (fromURI != null && fromURI.length() > 0) {

                    if (isPendingDownload(fromURI)) {
                        
                        if (pendingDownloads != null) {
                            
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // At zero this saves, since the counter only reaches zero after the last
                        // tracked download ends.
                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }             
                    }
                }                    
            }

        }
    }

    /**
     * Static, so it takes the Context explicitly. It writes true under "notfound_" plus the
     * filename in the "AudioCacheService" preferences, and apply writes that to disk
     * asynchronously. A null or empty name writes nothing.
     */
    private static void markCacheNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {    
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

}
