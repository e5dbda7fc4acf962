/*
 * Fills the activity's track-info fields from the item and the loaded tag data, then shows the
 * info dialog again.
 */
package com.cydevia.lagusetiaband;

final class TrackInfoCallback implements Mp3InfoCallback {
    final Audio496048 activity;
    final AudioItem item;

    TrackInfoCallback(Audio496048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(Mp3Info mp3info) {
        // Drops dialog 3 and clears the pending task and track now that the info has arrived.
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingTrack = null;
        activity.trackInfoTitle = item.title;
        // Null info leaves artist, album and year as empty strings rather than null.
        if (mp3info != null) {
            activity.trackInfoArtist = mp3info.artist;
            activity.trackInfoAlbum = mp3info.album;
            activity.trackInfoYear = mp3info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before the old info dialog is dropped and the new one is shown.
        activity.showingTrackInfo = true;
        // Removing dialog 2 before showing it makes the activity build it anew from these fields
        // instead of reusing the cached one.
        activity.removeDialog(2);
        activity.showDialog(2);
    }
}
