package com.talnoto.recamera;

import android.os.Handler;

/**
 * Repeats every 50 ms. Each run adds step to the zoom and passes the sum to setZoom, until
 * zoomReleased is seen.
 */
final class ZoomRepeatRunnable implements Runnable {
    final CameraControlFragment fragment;
    public Handler handler;
    public int step;

    public ZoomRepeatRunnable(CameraControlFragment fragment, Handler handler) {
        this.fragment = fragment;
        this.handler = handler;
    }

    @Override
    public final void run() {
        if (this.fragment.zoomReleased) {
            // Removing callbacks also drops any copy still queued, which ends the loop.
            this.handler.removeCallbacks(this);
            return;
        }
        this.fragment.controller.setZoom(this.fragment.controller.getZoom() + this.step);
        this.handler.postDelayed(this, 50);
    }
}
