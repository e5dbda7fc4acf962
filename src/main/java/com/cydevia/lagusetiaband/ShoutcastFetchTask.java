package com.cydevia.lagusetiaband;

/**
 * SKELETON: reads a live stream's status page. To be written.
 */
public class ShoutcastFetchTask extends LoaderTask<String, ShoutcastMetadata> {
    public interface Callback {
        void onFileLoaded(ShoutcastMetadata metadata);

        void onSourceResolved(String url, int code);
    }

    private final Callback callback;

    public ShoutcastFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        return ShoutcastMetadata.empty();
    }
}
