/*
 * Steers metering and focus toward detected faces and outlines them in green on the preview
 * surface. AUTO_FACE uses the first face alone at full weight, AUTO_FACE_MEAN splits the weight
 * evenly across all faces, and other focus modes leave the camera parameters untouched. The chosen
 * areas and the settings' focus mode string are then written to the camera.
 */
package com.talnoto.recamera;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class FaceOverlayListener implements Camera.FaceDetectionListener {
    final CameraPreview preview;
    private final Paint boxPaint;

    public FaceOverlayListener(CameraPreview preview) {
        this.preview = preview;
        boxPaint = new Paint();
        boxPaint.setColor(Color.GREEN);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setAntiAlias(true);
    }

    @Override
    public final void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // setFocusMode(FocusMode.AUTO) is called as part of this test, so it runs whenever faces
        // are present and metering is supported, before the focus mode check below, and a false
        // result skips everything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && faces != null && faces.length > 0 &&
                preview.controller.meteringSupported &&
                preview.controller.setFocusMode(FocusMode.AUTO)) {
            List<Camera.Area> areas;

            if (preview.controller.getSettings().focusMode == FocusMode.AUTO_FACE) {
                areas = new ArrayList<>(1);
                areas.add(new Camera.Area(faces[0].rect, 1000));

                // Draws straight onto the preview holder's canvas; when lockCanvas returns null,
                // nothing is drawn but the areas are still applied.
                Canvas canvas = preview.holder.lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(faces[0].rect, boxPaint);
                    preview.holder.unlockCanvasAndPost(canvas);
                }
            } else if (preview.controller.getSettings().focusMode ==
                    FocusMode.AUTO_FACE_MEAN) {
                areas = new ArrayList<Camera.Area>(faces.length);
                // Integer division: 3 faces get 333 each, which sums to 999.
                int weight = 1000 / faces.length;

                Canvas canvas = preview.holder.lockCanvas();
                for (int face = 0; face < faces.length; face++) {
                    areas.add(new Camera.Area(faces[face].rect, weight));
                    if (canvas != null) {
                        canvas.drawRect(faces[face].rect, boxPaint);
                    }
                }
                if (canvas != null) {
                    preview.holder.unlockCanvasAndPost(canvas);
                }
            } else return;

            Camera.Parameters camParams = preview.controller.camera.getParameters();
            camParams.setMeteringAreas(areas);
            camParams.setFocusMode(
                    CameraFragment.focusModeToString(preview.controller.getSettings().focusMode));
            preview.controller.camera.setParameters(camParams);
        }
    }
}
