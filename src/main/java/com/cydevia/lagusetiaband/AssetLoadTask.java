package com.cydevia.lagusetiaband;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset track's tags from the asset's descriptor and gives them to the listener: an
 * item with the title, artist, album and year found, or null when the file cannot be read.
 */
public class AssetLoadTask extends LoaderTask<AssetFileDescriptor, AudioItem> {
    private final LoadFinishedListener listener;

    public AssetLoadTask(LoadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        // The stream closes the descriptor with it.
        try (InputStream in = descriptors[0].createInputStream()) {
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
