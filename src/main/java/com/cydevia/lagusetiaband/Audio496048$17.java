package com.cydevia.lagusetiaband;

final class Audio496048$17 implements Mp3InfoCallback {
    final Audio496048 this$0;
    final AudioItem val$item;

    Audio496048$17(Audio496048 audio, AudioItem audioitem) {
        this$0 = audio;
        val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(Mp3Info mp3info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingTask = null; this$0.pendingTrack = null;
        this$0.trackInfoTitle = val$item.title;
        // With null info, the fields are set to empty strings so values from an earlier track do
        // not show.
        if (mp3info != null) {
            this$0.trackInfoArtist = mp3info.artist;
            this$0.trackInfoAlbum = mp3info.album;
            this$0.trackInfoYear = mp3info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is cleared every time on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        // The flag is set before the old info dialog is dropped and the new one is shown.
        this$0.showingTrackInfo = true;
        this$0.removeDialog(2);
        this$0.showDialog(2);
    }
}
