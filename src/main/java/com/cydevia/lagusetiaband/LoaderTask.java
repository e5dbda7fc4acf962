package com.cydevia.lagusetiaband;

import android.os.AsyncTask;

/**
 * A fetch of a track's details that the screen waits on and can cancel.
 */
public abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
