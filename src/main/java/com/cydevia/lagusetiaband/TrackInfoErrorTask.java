/*
 * Closes the activity's dialog 3, then says in a long toast that the track's info could not be
 * fetched.
 */
package com.cydevia.lagusetiaband;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio496048 activity;

    TrackInfoErrorTask(Audio496048 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the error is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
