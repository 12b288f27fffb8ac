package com.talnoto.recamera;

/**
 * Passes flag to CameraControlFragment.access$200. Set flag before posting.
 */
final class DelayedBoolRunnable implements Runnable {
    final CameraControlFragment fragment;
    public boolean flag;

    DelayedBoolRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        CameraControlFragment.access$200(this.fragment, this.flag);
    }
}
