/*
 * Runs the audio cache as an Android service. It keeps an AudioCacheMap of downloaded files for
 * the current cache file name, starts FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater through intents, and learns their results through local broadcasts caught by
 * four inner receivers. Clients either bind, which returns a LocalBinder wrapping this instance,
 * and call the public methods, or send ACTION_* intents that onStartCommand routes to those same
 * methods. Shared state ties the flows together: pendingDownloads and activeDownloadCount track
 * downloads, savingFilename and loadingFilename block duplicate save or load requests, and
 * lastChangeTime against lastSaveTime decides whether a save is due. A static registry maps cache
 * file names to maps so other components can look a map up by name, and when the last tracked
 * download ends the service saves if changed, drops its foreground notification and stops itself.
 */
package com.cydevia.lagusetiaband;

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
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance holds one active cacheMap at a time; currentFilename names the cache file that map
 * belongs to, and downloads, saves and status broadcasts all work on that map.
 */
public class AudioCacheService extends Service implements CacheStateTask
{
    /**
     * Capacity handed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in activateCache, all through getCacheCapacity.
     */
    private final static int cacheCapacity = 1024;

    /**
     * Static and package-visible, so code outside an instance can build maps with the same
     * capacity.
     */
    static int getCacheCapacity()
    {
        return cacheCapacity;
    }

    /**
     * Binding hands out the live service object. Because onUnbind returns true, Android calls
     * onRebind rather than onBind for clients that bind again after all have unbound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Allow full access to your public methods
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Fetched in onCreate; the PROGRESS handler posts updates through it under the same id as the
     * foreground notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and shared by all downloads, so text and progress set
     * on it carry over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started through showForegroundNotification and not yet ended. The terminal
     * handlers of tracked downloads decrement it and clamp it at zero. Example: two started
     * downloads give 2; the first DOWNLOADED leaves 1, the second leaves 0, which saves if
     * changed, removes the notification and calls stopSelf.
     */
    private int activeDownloadCount;

    /**
     * Each call counts one download. The terminal handlers count down and drop the notification
     * when the count reaches zero, and let the service stop once no screen is bound.
     */
    private void showForegroundNotification(Notification notification)
    {
        // Keep track of how many downloads are pending to decide when to dismiss the notification.
        ++activeDownloadCount;
        // Started, not only bound, the service outlives the screen until its downloads end.
        startService(new Intent(this, AudioCacheService.class).setAction(ACTION_START));
        // Reusing the progress notification id lets later notify calls from the PROGRESS handler
        // replace this notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sets up everything the receivers need before any broadcast can arrive. The broadcast manager
     * comes first because every receiver is registered through it; then the notification channel,
     * the map and the map's status listener.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id that getNotificationBuilder passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Configure the notification channel.
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance with no lock-screen display, badge, lights or vibration keeps the
            // progress notification quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map. This replaces it only when it is null or
        // the AudioCacheMap.EMPTY_MAP constant, so any other map already assigned is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
        }
        // From here on, status changes reported by the map go through internalStatusListener,
        // which stamps lastChangeTime and broadcasts them.
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is created and registered once per instance; onDestroy unregisters it and
        // nulls the field, so a second onCreate on a fresh instance starts clean.
        if (downloaderReceiver == null) {
            // Filters on the five FileDownloader result actions. Registration goes through
            // LocalBroadcastManager, so only broadcasts sent inside this process reach the
            // receiver.
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagusetiaband.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cydevia.lagusetiaband.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cydevia.lagusetiaband.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cydevia.lagusetiaband.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.lagusetiaband.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight yet, so savingFilename starts empty for the equals checks
                // in startSaver and in the saver receiver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts empty so neither loadCache nor the loader receiver matches a stale name.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Catches the results of the AudioCacheUpdater runs that the DOWNLOADED handler starts
            // for downloads tagged with another cache file.
            IntentFilter intentFilter = new IntentFilter("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Tears down in a fixed order. Receivers go first, so no late broadcast reaches a
     * half-destroyed instance; then saveIfChanged runs while cacheMap and currentFilename are
     * still set, because startSaver ignores a null map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaver registers the map in the static registry before starting the saver, so
        // clearing cacheMap below does not take the map away from that save.
        saveIfChanged();

        // The map may live on in the static registry; detaching both listeners stops it from
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Routes each ACTION_* intent to the method a bound client would call. Every path returns
     * START_NOT_STICKY, so Android does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // Sent by the service itself when a download starts: being started keeps it running.
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An absent or empty filename falls back to currentFilename. If both are empty,
            // saveCache passes an empty name to startSaver and nothing is started.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only while lastChangeTime is newer
            // than lastSaveTime; without it, the save is forced.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Same fallback as for saving; loadCache then ignores an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Not implemented yet.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE and EXTRA_AUTOPLAY default to false. The optional PendingIntent
            // travels with the download and is sent when a DOWNLOADED or updater SAVED result
            // carries the autoplay flag.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The outcome arrives later through broadcastDeleted or broadcastErrorMessage when a
            // delete task runs; a file already missing is reset at once without a broadcast.
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks Android to call onRebind for later clients. A started service keeps
     * running after its last client unbinds, until stopSelf is called.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Reads the flag that markNotFound writes in the private "AudioCacheService" preferences. The
     * key is NOTFOUND_PREFIX plus the name, so "a.cache" is looked up as "notfound_a.cache". An
     * empty name returns false. The caller must not pass null, because length() is called on it
     * before any check.
     */
    static boolean isNotFoundMarked(Context context, String filename)
    {
        boolean ret = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                ret = prefs.getBoolean(NOTFOUND_PREFIX + filename, false);
            }
        }

        return ret;
    }

    /**
     * Sets the flag that isNotFoundMarked reads; null and empty names are ignored. apply() writes
     * to disk in the background, while later reads in this process already see the new value.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Commands that onStartCommand accepts. ACTION_START carries no data; it only makes the
     * service a started one.
     */
    static final String ACTION_START = "com.cydevia.lagusetiaband.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.cydevia.lagusetiaband.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.cydevia.lagusetiaband.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.cydevia.lagusetiaband.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.cydevia.lagusetiaband.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.cydevia.lagusetiaband.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts locally to report results; listeners register for these
     * strings.
     */
    static final String downloadedAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.DOWNLOADED";
    static final String downloadingAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.DOWNLOADING";
    static final String deletedAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.DELETED";
    static final String loadedAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.LOADED";
    static final String savedAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.SAVED";
    static final String canceledAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.CANCELLED";
    static final String errorAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.ERROR";
    static final String statusChangeAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.STATUS_CHANGE";
    static final String alreadyInCacheAction = "com.cydevia.lagusetiaband.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys for the intents this service sends to its helper services and for the broadcasts
     * it reads back, so each name must be the same on both sides.
     */
    static final String EXTRA_FROM_URI = "com.cydevia.lagusetiaband.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.cydevia.lagusetiaband.extra.TO_PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.cydevia.lagusetiaband.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cydevia.lagusetiaband.extra.TOTAL_BYTES";
    static final String EXTRA_STATUS = "com.cydevia.lagusetiaband.extra.STATUS";
    static final String EXTRA_FILE = "com.cydevia.lagusetiaband.extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = "com.cydevia.lagusetiaband.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILENAME = "com.cydevia.lagusetiaband.extra.FILENAME";
    private static final String EXTRA_OVERWRITE = "com.cydevia.lagusetiaband.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.cydevia.lagusetiaband.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.lagusetiaband.extra.MERGE_AND_DELETE";

    private static final String EXTRA_AUTOPLAY = "com.cydevia.lagusetiaband.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cydevia.lagusetiaband.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.lagusetiaband.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cydevia.lagusetiaband.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.cydevia.lagusetiaband.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cydevia.lagusetiaband.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_KEY = "com.cydevia.lagusetiaband.extra.KEY";
    private static final String EXTRA_PATH = "com.cydevia.lagusetiaband.extra.PATH";

    /**
     * Prefix for the preference keys of cache files marked as not found.
     */
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Millisecond timestamps. lastChangeTime moves on every status change the map reports and on
     * every applied load, lastSaveTime on each confirmed save, and a save is due only while the
     * first is larger. Both start at 0, so a fresh instance has nothing to save.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Name of the cache file that cacheMap belongs to; empty until activateCache sets it. Each
     * download started here is tagged with it.
     */
    String currentFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name, and
     * the saver receiver reacts only to results for this name.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. loadCache refuses to reload it, and the loader
     * receiver reports cancels and errors only for it.
     */
    private String loadingFilename;
    /**
     * A cache name to load once the current save ends. The saver receiver loads and clears it, and
     * loadCache or a matching LOADED also clears it.
     */
    private String pendingFilename = "";
    /**
     * URIs of downloads this instance tracks. The set is created lazily and set back to null when
     * its last entry is removed, so null means nothing is tracked.
     */
    private Set<String> pendingDownloads;

    /**
     * Static map from cache file name to AudioCacheMap, shared by all instances and reached
     * through registerCache and getCacheMap; created lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional second listener; internalStatusListener forwards each status change to it after
     * broadcasting.
     */
    private StatusListener clientStatusListener;

    /**
     * Given to every map this service uses. It turns a map-side delete result into a DELETED
     * broadcast, or into an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener()
    {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean deleted)
        {
            if (deleted) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    // Keeps an up-to-date copy of the cached file list
    AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);

    /**
     * Attached to the active map. Stamping lastChangeTime here is what makes hasUnsavedChanges
     * true after any status change. The broadcast carries the enum name, which receivers can turn
     * back into a Status with valueOf.
     */
    private StatusListener internalStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction(statusChangeAction);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, uri);

            broadcastManager.sendBroadcast(intent);

            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Applies FileDownloader results to cacheMap. A result is accepted when its URI is non-empty
     * and it either carries currentFilename as its cache file name or the current map reports the
     * URI active. Other results are ignored, except that DOWNLOADED for another cache file still
     * starts an updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String intentFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True when the download was tagged with the cache file that is current now; a null
            // tag never matches.
            boolean isCurrentCacheFile = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.cydevia.lagusetiaband.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentCacheFile || cacheMap.isActive(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // addPendingDownload ignores duplicates, so a URI already added by
                    // downloadFile stays a single entry. It does not touch activeDownloadCount;
                    // only showForegroundNotification raises that.
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Register the download so the service can decide when to dismiss the notification.
                    addPendingDownload(fromUri);

                    // Notify the world that the file is downloading.
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.cydevia.lagusetiaband.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cacheMap.isActive(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Pinning happens before the status change that triggers the STATUS_CHANGE
                    // broadcast.
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Notify the world that the file has been downloaded and can now be auto-played.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped; the download still
                                // completes normally.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // unregistered is true for downloads of the current cache or ones this
                    // instance tracks. Exactly one DOWNLOADED broadcast goes out in either case,
                    // and only the true case removes tracking and lowers activeDownloadCount.
                    boolean unregistered = isCurrentCacheFile || isPendingDownload(fromUri);

                    // Notify the world that the file is downloaded.
                    if (!unregistered) {
                        broadcastDownloaded(fromUri, toPath);
                    }

                    // Unregister download regardless of the cache state they originated from, as long as the service knows about them.
                    if (unregistered) {
                        // Removing the last URI sets the set back to null, which isPendingDownload
                        // reads as empty.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with activeDownloadCount at 1 this drops to 0, so the map is
                        // saved if changed, the notification removed and stopSelf called. A count
                        // pushed below zero by an end that was never counted is clamped back to 0.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }

                // Update the cache map of the cache file this download originated from.
                if (!isCurrentCacheFile) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Start an updater service responsible for performing the update.
                    String updateCacheFilename = intentFilename;
                    String updateFromUri = fromUri;
                    String updateToPath = toPath;

                    if (updateCacheFilename != null && !updateCacheFilename.isEmpty() &&
                            updateFromUri != null && !updateFromUri.isEmpty() &&
                            updateToPath != null && !updateToPath.isEmpty()) {
                        Intent updateIntent = new Intent("com.cydevia.lagusetiaband.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                        if (intent != null) {
                            // All downloader extras are copied first, so the autoplay flag and
                            // PendingIntent travel with the update request. The three puts that
                            // follow then set the cache name, key and path fields.
                            updateIntent.putExtras(intent.getExtras());
                        }

                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, updateCacheFilename);
                        updateIntent.putExtra(EXTRA_KEY, updateFromUri);
                        updateIntent.putExtra(EXTRA_PATH, updateToPath);

                        // startForegroundService allows starting a service from the background on
                        // API 26 and later; the started service then has to call startForeground
                        // within the system's time limit.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cacheMap.isActive(fromUri))) {
                    // Missing progress extras default to 0.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                    // Track file download progress and update the corresponding notification.
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String filename = toPath != null ? getFileNameOf(toPath) : "";

                    // Example: totalBytes 4,000,000 and progressBytes 1,000,000 give a bar one
                    // quarter full. Posting under the foreground notification's id updates it in
                    // place.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.cydevia.lagusetiaband.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cacheMap.isActive(fromUri))) {
                    // A cancelled download leaves its entry with status CANCELLED; apart from the
                    // status change, nothing is broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    // Same tracking rule as for DOWNLOADED: only the current cache's or tracked
                    // downloads count down.
                    boolean unregistered = isCurrentCacheFile || isPendingDownload(fromUri);

                    // Unregister download regardless of the cache state they originated from, as long as the service knows about them.
                    if (unregistered) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }

                }
            }

            if ("com.cydevia.lagusetiaband.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0 && (isCurrentCacheFile || cacheMap.isActive(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    // Notify the world that the file download has failed.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message is forwarded in an error broadcast that has no
                    // EXTRA_FILE; otherwise broadcastError sends one with an empty EXTRA_FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction(errorAction);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Tracking and count-down follow the same rule as for DOWNLOADED and
                    // CANCELLED.
                    boolean unregistered = isCurrentCacheFile || isPendingDownload(fromUri);

                    // Unregister download regardless of the cache state they originated from, as long as the service knows about them.
                    if (unregistered) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the save named in savingFilename. Every outcome clears that name,
     * so the next save of it can start, and then loads pendingFilename if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String intentFilename = intent.getStringExtra(EXTRA_FILENAME);

                if (intentFilename != null && intentFilename.equals(savingFilename)) {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next status
                    // change or applied load.
                    lastSaveTime = System.currentTimeMillis();

                    // Notify the world that the file has been saved.
                    broadcastSaved(intentFilename);

                    savingFilename = "";

                    // loadCache records the name in loadingFilename and itself clears
                    // pendingFilename when they match, so the reset after it only repeats that.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Turn attention to load the pending file.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Cancel is reported only for the save this instance started; results for other
                // names pass by.
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify the world that saving the file has been cancelled.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Turn attention to load the pending file.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(savingFilename)) {
                    // Notify the world that saving the file has failed.
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Turn attention to load the pending file.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when it is for
     * currentFilename, while a merge-and-delete load is folded into the current map. Cancels and
     * errors are reported only for the load named in loadingFilename, and merge-and-delete
     * failures produce no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A LOADED result without a name is ignored entirely.
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                    if (mergeAndDelete) {
                        // switchToCache returns false when the name equals currentFilename or no
                        // map is registered for it, and then nothing is broadcast.
                        if (switchToCache(filename)) {
                            // Mark the cache as changed.
                            lastChangeTime = System.currentTimeMillis();

                            // Notify the world that a file has been loaded.
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // activateCache adopts the map registered for this name and merges the
                        // previous map into it, or creates and loads a new map if none is
                        // registered.
                        activateCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Mark the cache as changed.
                        lastChangeTime = System.currentTimeMillis();

                        // Notify the world that a file has been loaded.
                        broadcastLoaded(filename);

                        // Only this branch clears loadingFilename on success; a plain LOADED for
                        // any other name leaves it as it was.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(loadingFilename)) {
                    // Notify the world that the file load operation has been cancelled.
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) {
                    // Recording the mark lets isNotFoundMarked answer true for this name later;
                    // merges send no error broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    // Notify the world that the file cannot be found / read.
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // Merge-and-delete errors are dropped without any broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    // Notify the world that an error occurred.
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Finishes downloads that the DOWNLOADED handler passed to AudioCacheUpdater. On SAVED it
     * sends the autoplay PendingIntent and one DOWNLOADED broadcast, and for tracked URIs it
     * removes tracking and counts down as the downloader handlers do. CANCELLED and ERROR do only
     * the count-down part.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                    if (autoplay) {
                        // Notify the world that the file has been downloaded and can now be auto-played.
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // The two checks are exclusive. Untracked URIs are broadcast here, tracked
                    // ones below after removal, so each SAVED yields exactly one DOWNLOADED
                    // broadcast.
                    if (!isPendingDownload(fromUri)) {
                        // Notify the world that the file is downloaded.
                        broadcastDownloaded(fromUri, toPath);
                    }

                    // Unregister the download if this service knows about it.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                // No broadcast for a cancelled update; only tracked URIs count down.
                if (fromUri != null && fromUri.length() > 0) {
                    // Unregister download
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }

            if ("com.cydevia.lagusetiaband.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);

                if (fromUri != null && fromUri.length() > 0) {
                    // Unregister download
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            stopSelf();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the set on first use. ArraySet keeps one entry per URI, so adding a URI twice has no
     * effect.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Merges the cache loaded from filename into the current one and retires that file. It needs a
     * non-empty name different from currentFilename and a map registered for it, else it returns
     * false. mergeFrom is called on the registered map with the current map, that map becomes
     * this.cacheMap under currentFilename, and then the file is deleted, marked not found and
     * removed from the registry. Example: current "a", loaded "b": b's map takes in a's, is stored
     * under "a", and file "b" goes.
     */
    private boolean switchToCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteListener = deleteListener;
                    cacheMap.statusListener = internalStatusListener;

                    // Skips merging a map into itself and merging from a null current map.
                    if (cacheMap != this.cacheMap && this.cacheMap != null) {
                        cacheMap.mergeFrom(this.cacheMap);
                    }

                    this.cacheMap = cacheMap;
                    // Registered under currentFilename, not under filename, so later saves and
                    // lookups of the current name find the merged map.
                    registerCache(currentFilename, this.cacheMap);
                }

                // Delete cache file.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The delete outcome is ignored; the not-found mark and registry removal
                    // happen whether or not the file existed.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onResult(boolean success)
                        {
                            // The result is ignored.
                        }
                    });
                    deleteTask.execute(path);
                }
                markNotFound(this, filename);

                // Remove from registry.
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Starts a save of currentFilename only when something changed since the last confirmed save.
     * startSaver still skips an empty name, a null map or a save of that name already in flight.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();

            startSaver(currentFilename, cacheMap);

        }
    }

    /**
     * Built once with the "audio_cache" channel id, ongoing and alerting only once, so progress
     * updates neither buzz nor can be swiped away. Callers set the content text and progress
     * before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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

    /**
     * Returns the part after the last '/' or, if there is none, after the last '\'. Examples:
     * "/x/y/a.mp3" gives "a.mp3", "C:\d\b.ogg" gives "b.ogg", "song" stays "song", and null gives
     * "".
     */
    private static String getFileNameOf(String path)
    {
        String filename = "";

        if (path != null) {
            filename = path;

            int index = filename.lastIndexOf('/');
            if (index < 0) {
                index = filename.lastIndexOf('\\');
            }

            if (index >= 0) {
                filename = filename.substring(index + 1);
            }
        }

        return filename;
    }

    /**
     * The read accessors below tolerate a null cacheMap, as left by onDestroy, by returning false,
     * an empty item or an empty string.
     */
    public final boolean isItemActive(String uri)
    {
        return cacheMap != null && cacheMap.isActive(uri);
    }

    public final CacheItem getCacheItem(String uri)
    {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        }
        else {
            // CacheItem.empty() is returned instead of null, so callers need no null check.
            item = CacheItem.empty();
        }

        return item;
    }

    public final String getCacheDirectory()
    {
        String cacheDirectory = "";

        if (cacheMap != null) {
            cacheDirectory = cacheMap.getDirectory();
        }

        return cacheDirectory;
    }

    public final boolean isItemCached(String uri)
    {
        return cacheMap != null && cacheMap.isCached(uri);
    }

    public final String getItemPath(String uri)
    {
        String filePath = "";

        if (cacheMap != null) {
            filePath = cacheMap.getFilePath(uri);
        }

        return filePath;
    }

    public final String getItemFileName(String uri)
    {
        String fileName = "";

        if (cacheMap != null) {
            fileName = cacheMap.getFileName(uri);
        }

        return fileName;
    }

    /**
     * Shorthand for a plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean queueDownload(String uri)
    {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already tracked, when a cached copy exists on disk (status
     * READY plus an ALREADY_IN_CACHE broadcast), or when a new download starts. Returns false for
     * a null map, an empty URI or no connection. overwrite only skips the on-disk check; the
     * downloader is always sent EXTRA_OVERWRITE false.
     */
    public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean ret = true;

        if (!isPendingDownload(uri)) {
            ret = false;

            if (cacheMap != null && uri != null && uri.length() > 0) {
                // A map entry alone is not enough: the file must still exist, otherwise the URI is
                // downloaded again.
                if (!overwrite && cacheMap.isCached(uri)) {
                    String filePath = cacheMap.getFilePath(uri);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(uri, CacheItem.Status.READY);

                        ret = true;

                        // Inform the world that the download was skipped because the file is already in cache.
                        broadcastAlreadyInCache(uri, filePath);
                    }
                }

                // showForegroundNotification raises activeDownloadCount; the matching decrement
                // happens in whichever terminal handler sees this URI as tracked.
                if (!ret && ConnectivityUtil.isConnected()) {
                    // Start a foreground notification presenting the user info about the file download being started.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    showForegroundNotification(notification);

                    cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                    // Creates the map's directory and any parents before the downloader writes
                    // into it.
                    File dir = new File(cacheMap.getDirectory());
                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }

                    // Reserve a path for storing the downloaded file.
                    String toPath = cacheMap.allocatePath(uri);
                    cacheMap.setPath(uri, toPath);

                    // Start download task
                    Intent downloadIntent = new Intent(this, FileDownloader.class);

                    downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                    downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                    downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // This tag lets the downloader receiver tell downloads for the current cache
                    // from those begun under a cache that has since been replaced.
                    downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                    if (autoplayIntent != null) {
                        downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }

                    downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // HTML responses are not accepted as audio.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                    startService(downloadIntent);

                    // Tracking starts once the downloader has been started; its result broadcasts
                    // check this entry to decide whether to count down.
                    addPendingDownload(uri);

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Returns true whenever the URI is cached in the current map, even before the delete has run.
     * Returns false for a null map, an empty URI, no connection or an uncached URI. A missing file
     * is reset at once by unpinning and setting READY, with no broadcast; an existing file is
     * deleted in a FileDeleteTask whose callback updates the map and broadcasts.
     */
    public final boolean deleteCachedFile(final String uri)
    {
        boolean ret = false;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (ConnectivityUtil.isConnected()) {
                if (cacheMap.isCached(uri)) {
                    // Find the cached file so it can be deleted
                    final String filePath = cacheMap.getFilePath(uri);

                    // An empty stored path deletes nothing, yet the call still reports true.
                    if (filePath != null && filePath.length() > 0) {
                        // Delete cache file.
                        File file = new File(filePath);
                        if (file.exists()) {
                            // The map can outlive this service in the registry, so the result still
                            // reaches it if the service is destroyed first.
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success)
                                {
                                    if (success) {
                                        map.setPinned(uri, false);
                                        map.setStatus(uri, CacheItem.Status.READY);

                                        // Inform the world that the file has been deleted.
                                        broadcastDeleted(uri, filePath);
                                    }
                                    else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            });
                            deleteTask.execute(filePath);
                        }
                        else {
                            // The file is already gone.
                            cacheMap.setPinned(uri, false);
                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Forces a save of the given name with the current map; unlike saveIfChanged it ignores the
     * timestamps.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading. Results come back
     * to AudioCacheLoaderReceiver, which matches cancels and errors against loadingFilename.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);

            startService(intent);

            loadingFilename = filename;

            // A load requested directly replaces any queued load of the same name.
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Forwards to the current map and does nothing when it is null; any status change the map
     * reports then flows through internalStatusListener.
     */
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(uri, size, status);
        }
    }

    public final void setItemSize(String uri, int size)
    {
        if (cacheMap != null) {
            cacheMap.setSize(uri, size);
        }
    }

    public final void setItemPinned(String uri, boolean pinned)
    {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    /**
     * Makes filename the current cache. With no registered map, a new empty one is created,
     * registered and filled by starting a load; the LOADED result then calls back here and finds
     * it registered. With a registered map, this service takes over its listeners and, if
     * mergePrevious is set, merges the previous map into it. currentFilename changes in both
     * cases.
     */
    final void activateCache(String filename, boolean mergePrevious)
    {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
            this.cacheMap.statusListener = internalStatusListener;
            registerCache(filename, this.cacheMap);
            loadCache(filename);
        }
        else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = internalStatusListener;

            // Skips a merge from a null map and a merge of a map into itself.
            if (mergePrevious && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }

            this.cacheMap = cacheMap;
        }

        currentFilename = filename;
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, and records savingFilename
     * so a second request for the same name is dropped until the saver receiver clears it.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Register the cache map with the service so it can be accessed by the saving service.
            AudioCacheService.registerCache(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);

            savingFilename = filename;

            // startForegroundService requires the saver to call startForeground on API 26 and
            // later.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 3000 gives true; after a confirmed save sets
     * lastSaveTime to 6000 it is false until the next change.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The broadcast helpers build an intent with CATEGORY_DEFAULT and send it through
     * LocalBroadcastManager, which delivers it asynchronously and only inside this process.
     */
    final void broadcastDownloaded(String uri, String filePath)
    {
        Intent intent = new Intent();

        intent.setAction(downloadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file is already on disk; EXTRA_TO_PATH carries
     * the existing path.
     */
    private void broadcastAlreadyInCache(String uri, String filePath)
    {
        Intent intent = new Intent();

        intent.setAction(alreadyInCacheAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filePath)
    {
        Intent intent = new Intent();

        intent.setAction(downloadingAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A missing set and a null URI both mean not tracked.
     */
    final boolean isPendingDownload(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    final void broadcastDeleted(String uri, String filePath)
    {
        Intent intent = new Intent();

        intent.setAction(deletedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, filePath);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(loadedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(savedAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(canceledAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; EXTRA_FILE is an empty string, so receivers reading it get a
     * non-null value.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction(errorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass the item's URI, which goes out as EXTRA_FILE beside the message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction(errorAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Static and created lazily. Null or empty names are ignored, a null map removes the entry,
     * and put replaces any map already stored under the name.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cacheMap != null) {
                    cacheRegistry.put(filename, cacheMap);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        else {
            return null;
        }
    }

    /**
     * Set in onCreate. Receiver registration and every broadcast helper depend on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
}
