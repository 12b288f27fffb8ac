/*
 * Base for camera picture callbacks bound to a CameraFragment, adding start, interval and stop
 * controls for a capture sequence; subclasses implement onPictureTaken.
 */
package com.talnoto.recamera;

import android.hardware.Camera;

public abstract class AbstractPictureCallback implements Camera.PictureCallback {
    final CameraFragment host;

    public AbstractPictureCallback(CameraFragment host) {
        this.host = host;
    }

    public abstract void startSequence();

    public abstract void setInterval(long millis);

    public abstract void stopSequence();
}
