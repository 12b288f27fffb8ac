package com.talnoto.recamera;

/**
 * Reports value as saving progress. Set value before posting.
 */
final class DelayedIntRunnable implements Runnable {
    final CameraControlFragment fragment;
    public int value;

    DelayedIntRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.updateSavingProgress(this.value);
    }
}
