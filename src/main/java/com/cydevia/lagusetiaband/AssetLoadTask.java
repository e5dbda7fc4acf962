package com.cydevia.lagusetiaband;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON: reads an asset track's tags. To be written.
 */
public class AssetLoadTask extends LoaderTask<AssetFileDescriptor, AudioItem> {
    private final LoadFinishedListener listener;

    public AssetLoadTask(LoadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
