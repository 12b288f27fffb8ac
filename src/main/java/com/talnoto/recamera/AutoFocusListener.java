/*
 * When autofocus ends with success, reports the settings focus rectangle to the listener as the
 * metering area, which also clears its dirty flag through takeFocusRect, before the capture below.
 */
package com.talnoto.recamera;

import android.hardware.Camera;

/**
 * 拍摄照片自动对焦回调
 */
final class AutoFocusListener implements Camera.AutoFocusCallback {
    final CameraFragment host;

    AutoFocusListener(CameraFragment host) {
        this.host = host;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        if (success){
            if (host.listener != null) {
                host.listener.onMeteringAreaChanged(host.settings.takeFocusRect());
            }
        }

        // 无论对焦是否成功，拍摄照片
        host.capture();
    }
}
