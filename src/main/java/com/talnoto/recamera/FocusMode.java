/*
 * Lists the focus modes kept in camera settings, including two face-driven auto modes.
 */
package com.talnoto.recamera;

enum FocusMode {
    NONE,
    AUTO,
    CONTINUOUS_PICTURE,
    CONTINUOUS_VIDEO,
    EDOF,
    FIXED,
    INFINITY,
    MACRO,
    AUTO_FACE,
    AUTO_FACE_MEAN
}
