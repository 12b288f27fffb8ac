package com.talnoto.recamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Starts the app as the launcher does, on a back camera whose parameters a test sets first, and
 * plays the device: it hands takePicture its JPEG later, as a real camera does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppTestBase.DeviceCamera.class, AppTestBase.HostYuvImage.class, AppTestBase.DisplaySurfaceView.class})
abstract class AppTestBase {
    /** A camera that answers takePicture when the test hands it the picture. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        static Camera.ShutterCallback shutter;
        static Camera.PictureCallback jpeg;
        static int pictures;
        static Camera.FaceDetectionListener faceListener;
        static boolean faceDetecting;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            DeviceCamera.shutter = shutter;
            DeviceCamera.jpeg = jpeg;
            pictures++;
        }

        @Implementation
        protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
            faceListener = listener;
        }

        @Implementation
        protected void startFaceDetection() {
            faceDetecting = true;
        }
    }

    /**
     * Robolectric's native runtime has no YuvImage JPEG encoder (its compressToJpeg writes
     * nothing); this one does a device's work: NV21 to RGB, then Bitmap's JPEG encoder.
     */
    @Implements(YuvImage.class)
    public static class HostYuvImage {
        @RealObject
        YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            int width = real.getWidth();
            byte[] nv21 = real.getYuvData();
            int[] argb = new int[rect.width() * rect.height()];
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int luma = nv21[y * width + x] & 0xff;
                    int chroma = width * real.getHeight() + (y / 2) * width + (x & ~1);
                    int v = (nv21[chroma] & 0xff) - 128;
                    int u = (nv21[chroma + 1] & 0xff) - 128;
                    argb[(y - rect.top) * rect.width() + x - rect.left] = Color.rgb(clamp(luma + 1.402f * v),
                            clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
                }
            }
            return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    /** A surface view whose holder has a Surface, as the display gives one once it is created. */
    @Implements(SurfaceView.class)
    public static class DisplaySurfaceView extends ShadowSurfaceView {
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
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
        parameters.set("preview-format-values", "yuv420sp,yuv420p");
        settings.accept(parameters);
        device.setParameters(parameters);
        device.release();
    }

    void start() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // A phone's large heap, from which PictureBuffer takes its share.
        ShadowSystemProperties.override("dalvik.vm.heapsize", "256m");
        DeviceCamera.jpeg = null;
        DeviceCamera.pictures = 0;
        DeviceCamera.faceDetecting = false;

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // ShadowCamera's setDisplayOrientation rewrites the registered sensor orientation; a
        // device's sensor stays where it is.
        back.orientation = 90;
        camera = ((RecameraApplication) app).cameraFragment;
        controls = (CaptureFragment) camera.getListener();
        preview().surfaceCreated(preview().getHolder());
        idle();
    }

    /** The display reports the preview surface's size, as it does after creating it. */
    void display(int width, int height) throws InterruptedException {
        preview().surfaceChanged(preview().getHolder(), 0, width, height);
        later(20);
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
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
        for (int i = 0; i < 500 && (savedPictures().length < count || camera.getPictureSaver().pendingSaves > 0); i++) {
            Thread.sleep(10);
            idle();
        }
        Thread.sleep(20);
        idle();
    }
}
