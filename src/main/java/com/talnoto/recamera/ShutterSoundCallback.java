/*
 * Plays the shutter sound loaded into the host's sound pool on each shutter event, but only when
 * pref_shutter_sound is true; that preference defaults to false.
 */
package com.talnoto.recamera;

import android.hardware.Camera;

/**
 * 快门声音回调
 */
final class ShutterSoundCallback implements Camera.ShutterCallback {
    final CameraFragment host;

    ShutterSoundCallback(CameraFragment host) {
        this.host = host;
    }

    @Override
    public final void onShutter() {
        if (host.preferences.getBoolean("pref_shutter_sound", false)) {
            host.soundPool.play(host.settings.shutterSoundId, 1, 1, 0, 0, 1);
        }
    }
}
