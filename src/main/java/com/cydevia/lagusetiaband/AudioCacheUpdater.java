package com.cydevia.lagusetiaband;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download as downloaded in a cache file that is no longer the current one:
 * in the map registered under that filename, else in the file itself, and saves the file. It is
 * started as a foreground service and reports with AudioCacheUpdater.broadcast.* local
 * broadcasts carrying the request's extras: SAVED, CANCELLED when neither map nor file exists any
 * more, or ERROR.
 */
public class AudioCacheUpdater extends ForegroundIntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagusetiaband.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.lagusetiaband.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cydevia.lagusetiaband.extra.KEY";
    private static final String EXTRA_PATH = "com.cydevia.lagusetiaband.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 4962);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(filename);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";

        try {
            if (cacheMap == null && file.exists()) {
                cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                cacheMap.read(file);
            }
            if (cacheMap != null) {
                cacheMap.setPath(key, intent.getStringExtra(EXTRA_PATH));
                cacheMap.setPinned(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.write(file);
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
