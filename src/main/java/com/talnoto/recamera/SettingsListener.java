package com.talnoto.recamera;

/**
 * listener to listen for events of the settings object
 */
interface SettingsListener {
    /**
     * Fired once per changed field, so a single load can call it several times.
     */
    void onSettingsChanged(CameraSettings settings);
}
