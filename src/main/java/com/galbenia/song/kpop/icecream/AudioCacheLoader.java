package com.galbenia.song.kpop.icecream;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name, then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it can't be read. MERGE_AND_DELETE is handed back on the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.galbenia.song.kpop.icecream.AudioCacheLoader.broadcast.";

    private static final String EXTRA_FILENAME = "com.galbenia.song.kpop.icecream.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE = "com.galbenia.song.kpop.icecream.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;

        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILENAME, filename);

        if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
            broadcast.putExtra(EXTRA_MERGE_AND_DELETE, true);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
