/*
 * Rectangle plus weight, with the weight fixed at 1000 by the constructor; PreviewFrameHandler
 * builds these around detected face centres.
 */
package com.talnoto.recamera;

import android.graphics.Rect;

final class FocusArea {
    final AbstractCameraFragment host;

    public FocusArea(AbstractCameraFragment host, Rect rect) {
        this.host = host;

        area = rect;
        weight = 1000;
    }

    public Rect area;
    public int weight;
}
