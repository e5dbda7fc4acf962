package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a filename to that file in the app's files. It is
 * started as a foreground service and reports with AudioCacheSaver.broadcast.* local broadcasts:
 * SAVED, CANCELLED when no map is registered under the filename any more, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.cydevia.lagusetiaband.extra.FILENAME";

    /**
     * Apart from the download notification's id, so that stopping this one leaves that one.
     */
    private static final int NOTIFICATION_ID = 4961;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
