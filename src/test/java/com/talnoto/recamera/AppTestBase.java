package com.talnoto.recamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts the app as the launcher does, on a back camera whose parameters a test sets first, and
 * plays the device: it hands takePicture its JPEG later, as a real camera does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.DeviceCamera.class)
abstract class AppTestBase {
    /** A camera that answers takePicture when the test hands it the picture. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static Camera.ShutterCallback shutter;
        static Camera.PictureCallback jpeg;
        static int pictures;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            DeviceCamera.shutter = shutter;
            DeviceCamera.jpeg = jpeg;
            pictures++;
        }
    }

    ActivityController<MainActivity> controller;
    MainActivity activity;
    CameraFragment camera;
    CaptureFragment controls;

    /** Sets the camera's parameters as the device reports them, before the app opens it. */
    static void configureCamera(Consumer<Camera.Parameters> settings) {
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        settings.accept(parameters);
        device.setParameters(parameters);
        device.release();
    }

    void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        DeviceCamera.jpeg = null;
        DeviceCamera.pictures = 0;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        camera = ((RecameraApplication) app).cameraFragment;
        controls = (CaptureFragment) camera.getListener();
        preview().surfaceCreated(preview().getHolder());
        idle();
    }

    CameraPreview preview() {
        return (CameraPreview) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0);
    }

    ShadowCamera device() {
        return shadowOf(camera.camera);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass, on the wall clock the app reads and on the main looper's clock. */
    static void later(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void touch(int id, int action) {
        View v = view(id);
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
        v.dispatchTouchEvent(event);
        idle();
    }

    /** Clicks the radio of the given group whose tag is the constant's name. */
    void choose(int groupId, String tag) {
        view(groupId).findViewWithTag(tag).performClick();
        idle();
    }

    /** The device answers the pending takePicture. */
    void deliverPicture(byte[] jpegBytes) {
        Camera.PictureCallback callback = DeviceCamera.jpeg;
        DeviceCamera.jpeg = null;
        DeviceCamera.shutter.onShutter();
        callback.onPictureTaken(jpegBytes, camera.camera);
    }

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File[] savedPictures() {
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Recamera").listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Runs the main looper until the background saves have written count files and reported. */
    void awaitSaved(int count) throws InterruptedException {
        for (int i = 0; i < 500 && (savedPictures().length < count || camera.getYuvConverter().pendingSaves > 0); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(20);
        idle();
    }
}
