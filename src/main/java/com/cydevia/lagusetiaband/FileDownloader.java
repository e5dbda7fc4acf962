/*
 * Downloads files for requests sent as intents, one request at a time on the IntentService worker
 * thread, and reports each step by local broadcast. onStartCommand runs on the main thread and
 * records each CANCEL into cancelTimes before the intent is queued. downloadFile reads that map
 * before connecting and again for every chunk it reads, so a cancel can stop a download that is
 * already under way. A request that returns normally ends with one final broadcast: DOWNLOADED,
 * CANCELLED or ERROR. On the main path that broadcast is sent only after the connection is closed
 * and the .part file is removed.
 */
package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request over HTTP, into a ".part" file that takes the target's name only
 * when the download is whole; a cancelled or failed download leaves no file. It reports with
 * FileDownloader.broadcast.* local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR), each carrying the extras of its request.
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel intent carries FROM_URI and may carry TIMESTAMP; without FROM_URI it is ignored.
     */
    static final String ACTION_CANCEL = "com.cydevia.lagusetiaband.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.cydevia.lagusetiaband.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.cydevia.lagusetiaband.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cydevia.lagusetiaband.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.cydevia.lagusetiaband.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.cydevia.lagusetiaband.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.cydevia.lagusetiaband.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cydevia.lagusetiaband.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set only on PROGRESS broadcasts, next to the request's own extras.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.cydevia.lagusetiaband.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cydevia.lagusetiaband.extra.TOTAL_BYTES";
    /**
     * Set only on a final broadcast after an IOException, from the exception's message or, when
     * that is null, its toString.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.cydevia.lagusetiaband.extra.ERROR_MESSAGE";

    /**
     * Milliseconds between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL = 250;

    /**
     * The time of the latest CANCEL for each URI: a download of that URI asked for at or before
     * it stops. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Takes a CANCEL as soon as it arrives: onHandleIntent runs one intent at a time, so there it
     * would come only after the download it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Without TIMESTAMP the cancel takes the time it arrives, so it stops every
                // request for this URI stamped at or before now. A later cancel for the same URI
                // overwrites the entry, and nothing removes it.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels also reach here through super.onStartCommand, but they were already recorded
        // there, so only downloads run.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            downloadFile(intent);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel at 1000 stops a request stamped 1000 or 900 but not one stamped 1001. A request
        // without TIMESTAMP counts as 0, so any cancel of its URI stops it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Without OVERWRITE an existing file at TO_PATH counts as downloaded. A response whose MIME
     * type is among UNACCEPTABLE_MIME_TYPES is an ERROR.
     */
    private void downloadFile(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(toPath);

        if (isCancelled(fromUri, timestamp)) {
            broadcast(request, "CANCELLED");
            return;
        }
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");

        File part = new File(toPath + ".part");
        // Starts as ERROR so that any IOException caught below leaves ERROR as the outcome.
        String result = "ERROR";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A response outside 200 to 299 becomes an IOException, with a message such as "HTTP
            // 404" followed by the URI.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + fromUri);
            }
            String mimeType = connection.getContentType();
            // Drops parameters and lowercases: "Audio/MPEG; charset=x" becomes "audio/mpeg", and a
            // missing type becomes the empty string.
            mimeType = mimeType != null ? mimeType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            // HttpURLConnection gives -1 when the length is unknown, so PROGRESS may carry a
            // TOTAL_BYTES of -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always broadcast, since the current time minus 0
            // exceeds the interval.
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so after a cancel at most one more chunk is read,
                    // and that chunk is not written.
                    if (isCancelled(fromUri, timestamp)) {
                        result = "CANCELLED";
                        break;
                    }
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    // With chunks arriving 100 ms apart, the first chunk broadcasts and the next
                    // broadcast comes at the fourth, 300 ms later.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = broadcastIntent(request, "PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                // Both streams are closed before the rename below, whether the loop ended, broke
                // out or threw.
                out.close();
                in.close();
            }
            if (!"CANCELLED".equals(result)) {
                // The target appears only once the file is whole; a failed rename is reported as
                // ERROR.
                if (!part.renameTo(file)) {
                    throw new IOException("Cannot write " + toPath);
                }
                result = "DOWNLOADED";
            }
        } catch (IOException e) {
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the part file no longer exists; otherwise this removes
            // whatever was written.
            part.delete();
        }

        Intent intent = broadcastIntent(request, result);
        if (errorMessage != null) {
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, what));
    }

    private static Intent broadcastIntent(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell requests apart by FROM_URI,
        // TO_PATH or TIMESTAMP.
        intent.putExtras(request);
        return intent;
    }
}
