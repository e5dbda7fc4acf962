/*
 * Passes a fetch task's results to the activity: metadata is shown for the item fixed at
 * construction, and a resolved URL may be kept.
 */
package com.cydevia.lagusetiaband;

/**
 * Fetch task completed callback
 */
final class StreamInfoCallback implements ShoutcastFetchTask.Callback {
    final Audio496048 activity;
    final AudioItem item;

    StreamInfoCallback(Audio496048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFileLoaded(ShoutcastMetadata shoutcastmetadata) {
        activity.showTrackInfo(item, shoutcastmetadata);
    }

    @Override
    public final void onSourceResolved(String url, int code) {
        // Only codes -3 and -1 store the URL; any other code leaves lastUrl as it was.
        if (code == -3 || code == -1)
            activity.lastUrl = url;
    }

}
