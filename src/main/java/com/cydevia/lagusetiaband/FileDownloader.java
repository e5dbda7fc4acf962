package com.cydevia.lagusetiaband;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON: to be written.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
