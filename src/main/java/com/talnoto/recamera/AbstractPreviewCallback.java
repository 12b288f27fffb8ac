/*
 * Base for preview-frame callbacks bound to a CameraFragment, with start, interval and stop
 * controls for a sequence; PreviewFrameHandler extends it.
 */
package com.talnoto.recamera;

import android.hardware.Camera;

public abstract class AbstractPreviewCallback implements Camera.PreviewCallback {
    final CameraFragment host;

    public AbstractPreviewCallback(CameraFragment host) {
        this.host = host;
    }

    public abstract void startSequence();

    public abstract void setInterval(long millis);

    public abstract void stopSequence();
}
