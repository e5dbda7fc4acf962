package com.cydevia.lagusetiaband;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a URL track's tags from the file at its URL and gives them to the listener: an item with
 * the title, artist, album and year found, or null when the file cannot be read.
 */
public class RemoteLoadTask extends LoaderTask<String, AudioItem> {
    private final LoadFinishedListener listener;

    public RemoteLoadTask(LoadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return readTags(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(AudioItem info) {
        this.listener.onPostExecute(info);
    }
}
