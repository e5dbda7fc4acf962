package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * An IntentService that is started as a foreground service: it shows its small notification, on
 * the download channel "audio_cache", while it works.
 */
public abstract class ForegroundIntentService extends IntentService {
    /**
     * Apart from the download notification's id, so that stopping this one leaves that one.
     */
    private final int notificationId;

    protected ForegroundIntentService(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        startForeground(notificationId, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
