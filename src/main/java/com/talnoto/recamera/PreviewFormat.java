/*
 * Names the preview image formats the app tells apart, plus UNKNOWN.
 */
package com.talnoto.recamera;

enum PreviewFormat {
    UNKNOWN,
    NV21,
    YV12,
    JPEG,
    RGB_565
}
