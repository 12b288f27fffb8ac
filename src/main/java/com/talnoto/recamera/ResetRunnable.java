package com.talnoto.recamera;

/**
 * Runnable bound to one fragment. Running it calls CameraControlFragment.access$000 on that
 * fragment.
 */
final class ResetRunnable implements Runnable {
    final CameraControlFragment fragment;

    ResetRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        CameraControlFragment.access$000(this.fragment);
    }
}
