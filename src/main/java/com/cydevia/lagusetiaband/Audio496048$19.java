package com.cydevia.lagusetiaband;

import android.widget.Toast;

final class Audio496048$19 implements Runnable {
    final Audio496048 this$0;

    Audio496048$19(Audio496048 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the error is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
