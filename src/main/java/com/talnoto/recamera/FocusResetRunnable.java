/*
 * Makes the CameraControlFragment it was built with reset its focus rectangles each time it runs.
 */
package com.talnoto.recamera;

final class FocusResetRunnable implements Runnable {
    final CameraControlFragment fragment;

    FocusResetRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.resetFocusRectangles();
    }
}
