/*
 * Declares the camera events passed to a listener: capture end, camera opened, low memory, shot
 * count, focus and metering areas, state, preview ready and resized, and buffer age.
 */
package com.talnoto.recamera;

import android.graphics.Rect;

interface CameraCallback {
    void onCaptureFinished();

    void onCameraOpened();

    void onLowMemoryChanged(boolean lowMemory);

    void onShotCountChanged(int count);

    void onFocusAreaChanged(Rect rect);

    void onMeteringAreaChanged(Rect rect);

    void onStateChanged(int state);

    void onPreviewReady();

    void onPreviewSizeChanged(int width, int height);

    void onBufferAgeChanged(long millis);
}
