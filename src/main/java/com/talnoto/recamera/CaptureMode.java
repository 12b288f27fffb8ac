package com.talnoto.recamera;

/**
 * What a capture takes: pictures or preview frames, one or a sequence, buffered or not.
 */
enum CaptureMode {
    SINGLE_PHOTO,
    PHOTO_SEQUENCE,
    PHOTO_SEQUENCE_BUFFERED,
    PREVIEW_SEQUENCE,
    PREVIEW_SEQUENCE_BUFFERED,
    VIDEO_SEQUENCE
}
