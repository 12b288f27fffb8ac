/*
 * CameraCallback whose every method does nothing. AbstractCameraFragment installs it in onCreate
 * and in place of a null listener. Events such as state, shot count, metering area and capture
 * finished are then discarded until a real listener is set.
 */
package com.talnoto.recamera;

import android.graphics.Rect;

/**
 * convenience class for the listener
 */
final class NoOpListener implements CameraCallback {
    final AbstractCameraFragment host;

    NoOpListener(AbstractCameraFragment host) {
        this.host = host;
    }

    @Override
    public final void onStateChanged(int state) {
    }

    @Override
    public final void onPreviewSizeChanged(int width, int height) {
    }

    @Override
    public final void onBufferAgeChanged(long millis) {
    }

    @Override
    public final void onFocusAreaChanged(Rect area) {
    }

    @Override
    public final void onLowMemoryChanged(boolean lowMemory) {
    }

    @Override
    public final void onShotCountChanged(int count) {
    }

    @Override
    public final void onMeteringAreaChanged(Rect rect) {
    }

    @Override
    public final void onCameraOpened() {
    }

    @Override
    public final void onCaptureFinished() {
    }

    @Override
    public final void onPreviewReady() {
    }
}
