/*
 * Shows the live preview of the camera held by the CameraFragment controller given at
 * construction. The surface callbacks drive the preview: creation attaches the surface and starts
 * the preview. A change stops it, sets the view width to the preview's aspect at the new height,
 * and restarts it. Destruction stops it. After each start, face detection begins when metering is
 * locked and supported, and the controller's listener hears of readiness or the new size.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    CameraFragment controller;
    SurfaceHolder holder = getHolder();
    private Camera.FaceDetectionListener faceListener;

    public CameraPreview(Context context, CameraFragment controller) {
        super(context);
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setKeepScreenOn(true);

        this.controller = controller;
        // The face listener is registered on controller.camera here, so that camera must be
        // non-null when this view is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            faceListener = new FaceOverlayListener(this);
            this.controller.camera.setFaceDetectionListener(faceListener);
        }
    }

    private void startFaceDetectionIfEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
                && controller.getSettings().meteringLocked
                && controller.faceDetectionSupported) {
            controller.camera.startFaceDetection();
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Camera camera = controller.camera;
        if (this.holder.getSurface() == null) return;
        camera.stopPreview();

        try {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
            // Scales the width so the view keeps the preview aspect at the surface height: a
            // 1280x720 preview on a 1080-high surface gives 1920 wide.
            lp.width = (previewSize.width * height) / previewSize.height;
            lp.gravity = Gravity.CENTER;
            setLayoutParams(lp);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            controller.getListener().onPreviewSizeChanged(lp.width, height);
            startFaceDetectionIfEnabled();
        } catch (Exception e) {
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Camera camera = controller.camera;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            startFaceDetectionIfEnabled();
            controller.getListener().onPreviewReady();
        } catch (IOException e) {
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Camera camera = controller.camera;
        if (camera != null) {
            camera.stopPreview();
        }
    }
}
