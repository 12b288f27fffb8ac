package com.talnoto.recamera;

/**
 * A picture or preview size in pixels.
 */
final class PreviewSize {
    final AbstractCameraFragment host;

    public PreviewSize(AbstractCameraFragment host, int width, int height) {
        this.host = host;
        this.width = width;
        this.height = height;
    }

    public int width;
    public int height;
}
