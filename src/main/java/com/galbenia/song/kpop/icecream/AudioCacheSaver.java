package com.galbenia.song.kpop.icecream;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.galbenia.song.kpop.icecream.AudioCacheSaver.broadcast.";

    private static final String EXTRA_FILENAME = "com.galbenia.song.kpop.icecream.extra.FILENAME";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(this, NOTIFICATION_ID);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The cache workers are started with startForegroundService, so each puts up its notification
     * first, on the channel that AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";

        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                                                              .addCategory(Intent.CATEGORY_DEFAULT)
                                                              .putExtra(EXTRA_FILENAME, filename));
    }
}
