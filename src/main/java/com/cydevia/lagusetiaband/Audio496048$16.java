package com.cydevia.lagusetiaband;

/**
 * Fetch task completed callback
 */
final class Audio496048$16 implements ShoutcastFetchTask.Callback {
    final Audio496048 this$0;
    final AudioItem val$item;

    Audio496048$16(Audio496048 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onFileLoaded(ShoutcastMetadata shoutcastmetadata) {
        this$0.showTrackInfo(val$item, shoutcastmetadata);
    }

    @Override
    public final void onSourceResolved(String s, int i) {
        // Only codes -3 and -1 store the resolved URL in lastUrl. Other codes keep the previous
        // value.
        if (i == -3 || i == -1)
            this$0.lastUrl = s;
    }

}
