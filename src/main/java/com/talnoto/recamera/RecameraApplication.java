/*
 * Holds the shared CameraFragment that CaptureFragment picks up in onCreate.
 */
package com.talnoto.recamera;

import android.app.Application;

public class RecameraApplication extends Application {
    public CameraFragment cameraFragment;
}
