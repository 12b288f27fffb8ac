/*
 * Drives capture from the capture button on top of CameraControlFragment. In onCreate it takes the
 * shared CameraFragment from the application and makes itself that fragment's camera listener and
 * picture saver listener. It is the settings listener only while resumed. Capture button touches
 * start or stop shot sequences according to the effective burst mode. A ready or resized preview
 * reloads preferences and prepares capture unless a capture is running. Rotation changes set the
 * picture rotation from the device rotation and the camera's mounting.
 */
package com.talnoto.recamera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class CaptureFragment extends CameraControlFragment {
    /**
     * Set in onCreate to the application's shared CameraFragment, the same object that is stored
     * in controller.
     */
    private CameraFragment cameraFragment;

    public static CaptureFragment newInstance() {
        return new CaptureFragment();
    }

    /**
     * Resets the shot count and restarts the sequence on the callback for the mode: JPEG for photo
     * modes, preview for preview modes. It then starts the capture. Other modes do nothing.
     */
    private void startSequence() {
        switch (cameraFragment.getSettings().captureMode) {
            case SINGLE_PHOTO:
            case PHOTO_SEQUENCE:
            case PHOTO_SEQUENCE_BUFFERED: {
                controller.setShotCount(0);
                cameraFragment.jpegCallback.startSequence();
                cameraFragment.startCapture();
                break;
            }
            case PREVIEW_SEQUENCE:
            case PREVIEW_SEQUENCE_BUFFERED: {
                controller.setShotCount(0);
                cameraFragment.previewCallback.startSequence();
                cameraFragment.startCapture();
                break;
            }
        }
    }

    @Override
    public final void onStateChanged(int state) {
        super.onStateChanged(state);
    }

    @Override
    public final void onPreviewSizeChanged(int width, int height) {
        super.onPreviewSizeChanged(width, height);

        // Skipped while a capture runs, so preferences are reloaded and capture prepared only
        // between sequences.
        if (!controller.isCapturing()) {
            controller.getSettings().loadPreferences(prefs);
            controller.prepareCapture(true);
        }
    }

    @Override
    public final void onBufferAgeChanged(long millis) {
        super.onBufferAgeChanged(millis);
    }

    @Override
    public final void onRotationChanged(int rotation, int previous) {
        super.onRotationChanged(rotation, previous);

        Camera camera = cameraFragment.camera;
        if (camera != null && rotation != previous) {
            Camera.Parameters cameraParams = camera.getParameters();

            int degrees = 0;
            // Maps the rotation codes received here to degrees: 2 gives 180, 3 gives 270, 4 gives
            // 90, and any other code gives 0.
            switch (rotation) {
                case 2:
                    degrees = 180;
                    break;
                case 3:
                    degrees = 270;
                    break;
                case 4:
                    degrees = 90;
                    break;
            }

            int cameraId = cameraFragment.cameraId;
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);

            // Rounds to the nearest multiple of 90, which leaves 0, 90, 180 and 270 as they are.
            degrees = ((degrees + 45) / 90) * 90;

            // Front cameras are mirrored, so the device rotation is subtracted from the sensor
            // orientation, while back cameras add it. For example, a back sensor at 90 with 270
            // gives (90+270)%360 = 0, and a front sensor at 270 with 90 gives (270-90+360)%360 =
            // 180.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                degrees = (cameraInfo.orientation - degrees + 360) % 360;
            else
                degrees = (cameraInfo.orientation + degrees) % 360;

            cameraParams.setRotation(degrees);
            camera.setParameters(cameraParams);
        }
    }

    @Override
    public final void onCameraOpened() {
        super.onCameraOpened();
    }

    @Override
    public final void onCaptureFinished() {
        super.onCaptureFinished();
    }

    @Override
    public final void onPreviewReady() {
        // Uses the same idle-only reload and prepare as after a resize, so the first preview and
        // each resize both set capture up.
        if (!controller.isCapturing()) {
            controller.getSettings().loadPreferences(prefs);
            controller.prepareCapture(true);
        }
    }

    @Override
    public final void onClick(View v) {
        super.onClick(v);

        // Only radio buttons matter here. A capture-mode choice always recomputes the focus
        // rectangle, and a resolution choice does so only in the two preview-sequence modes.
        if (v instanceof RadioButton) {
            RadioGroup radioGroup = (RadioGroup) v.getParent();
            switch (radioGroup.getId()) {
                case R.id.config_content_capture_modes_radio:
                case R.id.config_content_resolution_radio: {
                    if (radioGroup.getId() != R.id.config_content_resolution_radio
                            || controller.getSettings().captureMode == CaptureMode.PREVIEW_SEQUENCE
                            || controller.getSettings().captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
                        controller.getSettings().updateFocusRect();
                        Rect rect = controller.settings.takeFocusRect();
                        CameraSettings settings = controller.getSettings();
                        // Reference comparison: the settings are marked dirty and their listener
                        // told only when takeFocusRect returns a different Rect object, while the
                        // camera listener hears of the area either way.
                        if (settings.focusRect != rect) {
                            settings.focusRectDirty = true;
                            settings.focusRect = rect;
                            if (settings.listener != null) {
                                settings.listener.onSettingsChanged(settings);
                            }
                        }
                        CameraCallback callback = cameraFragment.getListener();
                        if (callback != null) {
                            callback.onFocusAreaChanged(rect);
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraFragment = ((RecameraApplication) getActivity().getApplication()).cameraFragment;
        this.controller = cameraFragment;
        cameraFragment.setListener(this);
        this.controller.getPictureSaver().listener = this;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Paired with onResume, so this fragment is the settings listener only between onResume
        // and onPause.
        controller.setSettingsListener(null);
    }

    @Override
    public final void onResume() {
        super.onResume();
        controller.setSettingsListener(this);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.button_capture:
                // Returns false only for COUNT_UP actions other than down and up, and for burst
                // modes other than COUNT_UP and COUNT_DOWN. In every other case, including when
                // the superclass rejects the touch, the capture button touch is consumed with
                // true.
                if (super.onTouch(v, event)) {
                    // With COUNT_UP, pressing starts a sequence and lifting sets the controller
                    // state to 0.
                    if (cameraFragment.getSettings().getEffectiveBurstMode() == BurstMode.COUNT_UP)
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                startSequence();
                                break;
                            case MotionEvent.ACTION_UP:
                                controller.setState(0);
                                break;
                            default:
                                return false;
                        }
                    else if (controller.getSettings().getEffectiveBurstMode() == BurstMode.COUNT_DOWN)
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // With COUNT_DOWN, a press during a capture resets the controller;
                                // otherwise it reloads preferences and prepares capture with false
                                // rather than the true used elsewhere. Either way a sequence
                                // starts only if the preview is running, and other actions do
                                // nothing.
                                if (controller.isCapturing()) {
                                    controller.reset();
                                } else {
                                    controller.getSettings().loadPreferences(prefs);
                                    controller.prepareCapture(false);
                                }
                                if (controller.isPreviewing()) {
                                    startSequence();
                                }
                                break;
                        }
                    else
                        return false;
                }
                return true;
        }

        return super.onTouch(v, event);
    }

    @Override
    public final void setArguments(Bundle args) {
        super.setArguments(args);
    }
}
