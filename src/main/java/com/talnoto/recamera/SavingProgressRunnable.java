/*
 * Passes its value field to the fragment's saving-progress update when run, so value must be set
 * before it runs.
 */
package com.talnoto.recamera;

final class SavingProgressRunnable implements Runnable {
    final CameraControlFragment fragment;
    public int value;

    SavingProgressRunnable(CameraControlFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        this.fragment.updateSavingProgress(this.value);
    }
}
