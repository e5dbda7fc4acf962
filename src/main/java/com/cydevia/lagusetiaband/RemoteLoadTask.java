package com.cydevia.lagusetiaband;

/**
 * SKELETON: reads a URL track's tags. To be written.
 */
public class RemoteLoadTask extends LoaderTask<String, AudioItem> {
    private final LoadFinishedListener listener;

    public RemoteLoadTask(LoadFinishedListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioItem doInBackground(String... urls) {
        return null;
    }
}
