/*
 * Each start first puts the worker in the foreground with the shared notification helper, then
 * lets IntentService queue the intent for its worker thread, where intents are handled one at a
 * time. onHandleIntent finds the cache's map, marks the key, writes the file and broadcasts the
 * result, always carrying KEY so a receiver can match it to its request.
 */
package com.galbenia.song.kpop.icecream;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.galbenia.song.kpop.icecream.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one: KEY is marked cached at
 * PATH, DOWNLOADED, in the cache AUDIO_CACHE_FILENAME (its registered map, else its file, else a
 * new map), and that file is written. Then SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or
 * ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.galbenia.song.kpop.icecream.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.galbenia.song.kpop.icecream.AudioCacheUpdater.broadcast.";

    private static final String EXTRA_PREFIX = "com.galbenia.song.kpop.icecream.extra.";

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent or another action returns with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        Intent result;

        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            // A registered map is changed in place, so its holders see the update.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a fresh map; unreadable content goes to ERROR
                    // below.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }

            // Path and cached flag are set before setStatus, so a status listener told of
            // DOWNLOADED already sees them.
            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheStatus.DOWNLOADED);
            // A failed write still leaves a registered map changed in memory, while the broadcast
            // is ERROR.
            map.write(file);

            result = new Intent(BROADCAST_PREFIX + "SAVED")
                .putExtra(EXTRA_PREFIX + "PATH", path)
                .putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false))
                .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));

        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = new Intent(BROADCAST_PREFIX + "ERROR");
        }

        // The default category matches the receivers' filters.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result
                                                              .addCategory(Intent.CATEGORY_DEFAULT)
                                                              .putExtra(EXTRA_PREFIX + "KEY", key));
    }
}
