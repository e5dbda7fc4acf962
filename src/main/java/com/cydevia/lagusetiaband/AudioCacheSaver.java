package com.cydevia.lagusetiaband;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to that file in the app's files. It is
 * started as a foreground service and reports with AudioCacheSaver.broadcast.* local broadcasts:
 * SAVED, CANCELLED when no map is registered under the filename any more, or ERROR.
 */
public class AudioCacheSaver extends ForegroundIntentService {
    private static final String EXTRA_FILENAME = "com.cydevia.lagusetiaband.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", 4961);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";

        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
