package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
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
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagusetiaband.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.lagusetiaband.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.cydevia.lagusetiaband.extra.KEY";
    private static final String EXTRA_PATH = "com.cydevia.lagusetiaband.extra.PATH";

    /**
     * Apart from the download notification's and the saver's ids.
     */
    private static final int NOTIFICATION_ID = 4962;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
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
