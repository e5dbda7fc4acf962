package com.cydevia.lagusetiaband;

import android.app.Application;

/**
 * The application's base. The push client that it once set up is not part of this build; push
 * notifications go through the stand-in that AppServices starts.
 */
public class AirBopApplication extends Application {
}
