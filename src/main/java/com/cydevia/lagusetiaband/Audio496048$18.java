package com.cydevia.lagusetiaband;

final class Audio496048$18 implements Runnable {
    final Audio496048 this$0;
    final AudioItem val$item;

    Audio496048$18(Audio496048 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Only the title and description come from the item. The other fields are reset to empty.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingTrack = null;
        // Here the old info dialog is dropped before the fields and the flag are set.
        this$0.removeDialog(2);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
