package com.cydevia.lagusetiaband;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads a live stream's status page, 7.html, from the stream's server. When the item's URL names
 * a playlist file (.pls or .m3u) the stream is the first one that the playlist lists.
 */
public class ShoutcastFetchTask extends LoaderTask<String, ShoutcastMetadata> {
    /**
     * Such servers give their status page to browsers only.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    public interface Callback {
        /**
         * On the main thread, with the page's figures, or ShoutcastMetadata.empty() when they
         * could not be read.
         */
        void onFileLoaded(ShoutcastMetadata metadata);

        /**
         * On the task's thread, with the item's URL and how the fetch went: 0 the page was read,
         * -1 the status page could not be fetched, -2 the playlist file could not be fetched,
         * -3 the page is not a status page.
         */
        void onSourceResolved(String url, int code);
    }

    private final Callback callback;

    public ShoutcastFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        ShoutcastMetadata metadata = ShoutcastMetadata.empty();
        int code;
        try {
            URL stream = new URL(urls[0]);
            String path = stream.getPath().toLowerCase(Locale.US);
            if (path.endsWith(".pls") || path.endsWith(".m3u")) {
                stream = firstStream(stream, path.endsWith(".pls"));
            }
            if (stream == null) {
                code = -2;
            } else {
                String page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
                ShoutcastMetadata read = page != null ? parse(page) : null;
                code = page == null ? -1 : read == null ? -3 : 0;
                if (read != null) {
                    metadata = read;
                }
            }
        } catch (MalformedURLException e) {
            code = -1;
        }
        if (!isCancelled()) {
            this.callback.onSourceResolved(urls[0], code);
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        this.callback.onFileLoaded(metadata);
    }

    /**
     * The first stream that a playlist file lists: a PLS file's first FileN= entry, or an M3U
     * file's first line that is not a comment. Null when the file cannot be fetched or lists none.
     */
    private static URL firstStream(URL playlist, boolean pls) {
        String text = fetch(playlist);
        if (text == null) {
            return null;
        }
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            try {
                if (pls && line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                    return new URL(playlist, line.substring(line.indexOf('=') + 1).trim());
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    return new URL(playlist, line);
                }
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The page's body, "currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,songTitle", where the song title may itself hold commas. Null when the page is not
     * such a status page.
     */
    private static ShoutcastMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    /**
     * The text at the address, fetched as a browser would, or null when it cannot be fetched.
     */
    private static String fetch(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        }
    }
}
