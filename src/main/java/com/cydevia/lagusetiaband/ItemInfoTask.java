/*
 * Shows the info dialog for one track on the screen it is given. It clears the screen's pending
 * task and track and drops dialogs 3 and 2. It then fills the screen's track-info fields from the
 * item's title and description, blanks the rest and resets the scroll. Last, it sets the showing
 * flag and shows dialog 2.
 */
package com.cydevia.lagusetiaband;

final class ItemInfoTask implements Runnable {
    final Audio496048 activity;
    final AudioItem item;

    ItemInfoTask(Audio496048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingTask = null; activity.pendingTrack = null;
        // Here the old info dialog is dropped before the fields and the flag are set.
        activity.removeDialog(2);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
