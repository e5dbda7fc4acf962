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
        Audio496048.access$5300(this$0);
        // Here access$5500 runs before the fields and the flag are set.
        Audio496048.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio496048.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

}
