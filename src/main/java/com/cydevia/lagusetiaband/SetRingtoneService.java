package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound: it copies the
 * track into the shared folder for that kind of sound, adds the copy to the MediaStore as that
 * kind and sets it as the default through RingtoneManager. The outcome is a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.cydevia.lagusetiaband.SetRingtoneService.";

    /** The AudioItem to set. */
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist's asset folder that an asset item's uri is relative to. */
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /** The local broadcasts of the outcome, which the screen receives. */
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        File file = null;
        Uri uri = null;
        Intent result;
        try {
            InputStream in = openTrack(item, folder);
            file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), getFileName(item));
            copy(in, file);
            uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
            // A copy or an entry made for a sound that could not be set is removed.
            if (uri != null) getContentResolver().delete(uri, null, null);
            if (file != null) file.delete();
            result = new Intent(ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The track's title, or the last segment of its uri when it has none, made fit for a file
     * name, ending in .mp3.
     */
    private static String getFileName(AudioItem item) {
        String name = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : Uri.parse(item.uri).getLastPathSegment();
        name = String.valueOf(name).replaceAll("[\\\\/:*?\"<>|]", "_");
        return name.toLowerCase().endsWith(".mp3") ? name : name + ".mp3";
    }

    /**
     * An asset is read from the playlist's folder. A file on the web is read from its downloaded
     * copy when the cache holds one, otherwise from the web.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(item.uri)) {
            File cached = new File(map.getFilePath(item.uri));
            if (cached.exists()) return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        return connection.getInputStream();
    }

    /** Writes all of in to file, creating its folder, and closes in. */
    private static void copy(InputStream in, File file) throws IOException {
        try (InputStream source = in) {
            File dir = file.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = source.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
    }

    /**
     * Adds the copy to the MediaStore as a sound of the given type only. An entry left for the
     * same file by an earlier copy is removed first.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) throw new IOException("The MediaStore did not take " + path);
        return uri;
    }
}
