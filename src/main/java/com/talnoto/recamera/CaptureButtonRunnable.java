/*
 * Makes the CameraControlFragment it was built with refresh its capture button each time it runs.
 */
package com.talnoto.recamera;

final class CaptureButtonRunnable implements Runnable {
    final CameraControlFragment fragment;
    public int value;

    CaptureButtonRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.updateCaptureButton();
    }
}
