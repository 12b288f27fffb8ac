package com.talnoto.recamera;

import android.graphics.Rect;

/**
 * Events a camera controller reports to its UI. CaptureFragment is one receiver.
 */
interface CameraCallback {
    void onCaptureFinished();

    void onCaptureStarted();

    void onCountdownToggled(boolean ticking);

    void onFlashModeChanged(int flashMode);

    void onFocusAreaChanged(Rect rect);

    void onMeteringAreaChanged(Rect rect);

    void onPictureCountChanged(int count);

    void onPreviewReady();

    void onPreviewSizeChanged(int width, int height);

    void onTimerTick(long millis);
}
