package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache map file of the app's files into the map registered under its filename, or into
 * a new map that it registers there. It reports with AudioCacheLoader.broadcast.* local
 * broadcasts (LOADED, FILE_NOT_FOUND or ERROR) carrying FILENAME and MERGE_AND_DELETE as given:
 * with MERGE_AND_DELETE the cache service merges the loaded map and deletes the file.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.cydevia.lagusetiaband.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.lagusetiaband.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";

        if (file.exists()) {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap != null) {
                    cacheMap.read(file);
                } else {
                    cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    cacheMap.read(file);
                    AudioCacheService.registerCache(filename, cacheMap);
                }
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
