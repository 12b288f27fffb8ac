/*
 * Burst direction; CameraSettings reports COUNT_DOWN whenever the capture mode is SINGLE_PHOTO.
 */
package com.talnoto.recamera;

enum BurstMode {
    COUNT_DOWN,
    COUNT_UP;
}
