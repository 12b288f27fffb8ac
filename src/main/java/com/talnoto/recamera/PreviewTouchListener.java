package com.talnoto.recamera;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A touch on the preview moves the focus area there, with a metering area of twice its side
 * around it. The next capture applies both to the camera.
 */
final class PreviewTouchListener implements View.OnTouchListener {
    final CameraFragment host;

    PreviewTouchListener(CameraFragment host) {
        this.host = host;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        CameraSettings settings = host.getSettings();
        settings.focusRect = AbstractCameraFragment.computeFocusRect(event.getX(), event.getY(),
                settings.focusAreaSize, 1f, view.getWidth(), view.getHeight());
        settings.focusRectDirty = true;

        List<FocusArea> meteringArea = new ArrayList<>(1);
        meteringArea.add(new FocusArea(host, AbstractCameraFragment.computeFocusRect(event.getX(), event.getY(),
                settings.focusAreaSize, 2f, view.getWidth(), view.getHeight())));
        settings.meteringArea = meteringArea;
        settings.hasMeteringArea = true;

        host.getListener().onFocusAreaChanged(settings.focusRect);
        return true;
    }
}
