/*
 * Drives the running camera screen through its controls and checks the stored preferences and
 * camera parameters that each control changes. Each test first sets the camera's parameters
 * through configureCamera, then calls start(), and only then touches views, because the helpers
 * read the fragments and camera that start() sets up. Clicks go through click(), which runs
 * pending main-thread work afterwards, so listeners have acted before the assertions. parameters()
 * reads the open camera's parameters on every call. DeviceCamera.pictures gives the number of
 * pictures taken so far, and the nested face-detector shadow reports one face at a point the test
 * sets in a static field.
 */
package com.talnoto.recamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ControlJobsTest extends AppTestBase {
    /**
     * Performs the click, then calls idle() so that work queued by the click handler has run
     * before the caller asserts.
     */
    void click(int id) {
        view(id).performClick();
        idle();
    }

    int visibility(int id) {
        return view(id).getVisibility();
    }

    /**
     * Returns each child's tag in child order. Each tag is cast to String, so a child with a
     * non-String tag throws ClassCastException and a null tag adds null.
     */
    List<String> tags(int groupId) {
        ViewGroup group = view(groupId);
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            tags.add((String) group.getChildAt(i).getTag());
        }
        return tags;
    }

    /**
     * Reads the parameters from the open camera on every call, so each call shows the settings
     * applied so far rather than an earlier snapshot.
     */
    Camera.Parameters parameters() {
        return camera.camera.getParameters();
    }

    @Test
    public void configButtonsOpenTheirSectionAndToggleThePanel() {
        configureCamera(p -> { });
        start();
        int[][] sections = {
                {R.id.button_capture_mode, R.id.config_content_capture_modes},
                {R.id.button_focus_mode, R.id.config_content_focus_modes},
                {R.id.button_flash_mode, R.id.config_content_flash_modes},
                {R.id.button_resolution, R.id.config_content_resolution},
                {R.id.button_settings, R.id.config_content_settings}};
        // For each button, the first click must show the panel with only that button's section
        // visible and the other four invisible. A second click on the same button hides the whole
        // panel.
        for (int[] section : sections) {
            click(section[0]);
            assertEquals(View.VISIBLE, visibility(R.id.config_content));
            for (int[] other : sections) {
                // Rows are compared by array identity, so only the row under test expects VISIBLE.
                assertEquals(other == section ? View.VISIBLE : View.INVISIBLE, visibility(other[1]));
            }
            click(section[0]);
            assertEquals(View.INVISIBLE, visibility(R.id.config_content));
        }

        // A choice in the settings section leaves the panel open, while a flash choice closes it.
        click(R.id.button_settings);
        choose(R.id.focous_behaviour_settings_radio_group, "EVERY_PICTURE");
        assertEquals(View.VISIBLE, visibility(R.id.config_content));
        click(R.id.button_flash_mode);
        choose(R.id.config_content_flash_modes_radio, "AUTO");
        assertEquals(View.INVISIBLE, visibility(R.id.config_content));
    }

    @Test
    public void captureModeRadiosStoreTheModeAndSwitchTheControls() {
        configureCamera(p -> { });
        start();
        // Holding the capture button down starts a photo sequence, so the mode switch below
        // happens while a sequence runs.
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);

        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE_BUFFERED");
        assertEquals("PREVIEW_SEQUENCE_BUFFERED", prefs().getString("pref_capture_mode", null));
        // The reset ends the running sequence: its last picture takes no next one.
        deliverPicture(jpeg(80, 60, Color.RED));
        assertEquals(1, DeviceCamera.pictures);
        // Buffered preview mode drops 800x600 from the resolution list, shows the buffer status
        // and disables the first flash radio. Going back to photo sequence restores all three
        // sizes, hides the status and enables flash again.
        assertEquals(List.of("320x240", "640x480"), tags(R.id.config_content_resolution_radio));
        assertEquals(View.VISIBLE, visibility(R.id.buffer_status));
        ViewGroup flash = view(R.id.config_content_flash_modes_radio);
        assertFalse(flash.getChildAt(0).isEnabled());

        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        assertEquals(List.of("320x240", "640x480", "800x600"), tags(R.id.config_content_resolution_radio));
        assertEquals(View.INVISIBLE, visibility(R.id.buffer_status));
        assertTrue(flash.getChildAt(0).isEnabled());
    }

    @Test
    public void focusModeRadiosApplyTheModeAndAutoFocusBeforeThePicture() {
        // Only auto and macro are advertised, so the radios list NONE and then those two. The
        // focus icon starts in its disabled look while the mode is NONE.
        configureCamera(p -> p.set("focus-mode-values", "auto,macro"));
        start();
        assertEquals(List.of("NONE", "AUTO", "MACRO"), tags(R.id.config_content_focus_modes_radio));
        CustomImageView icon = view(R.id.button_focus_mode);
        assertEquals(R.drawable.ic_center_focus_strong_disabled_48dp, icon.getResourceId());

        // A choice stores the mode's name, sets the camera's lower-case mode and turns the icon
        // white.
        choose(R.id.config_content_focus_modes_radio, "MACRO");
        assertEquals("MACRO", prefs().getString("pref_focus_mode", null));
        assertEquals("macro", parameters().getFocusMode());
        assertEquals(R.drawable.ic_center_focus_strong_white_48dp, icon.getResourceId());

        choose(R.id.config_content_focus_modes_radio, "AUTO");
        assertEquals("auto", parameters().getFocusMode());
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        // With AUTO focus the capture waits: autofocus is requested and no picture is taken until
        // the callback reports success. The success then shows the second focus rectangle and
        // takes picture 1.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        assertTrue(device().hasRequestedAutoFocus());
        assertEquals(0, DeviceCamera.pictures);
        device().invokeAutoFocusCallback(true, camera.camera);
        assertEquals(View.VISIBLE, visibility(R.id.focus_rectangle_2));
        assertEquals(1, DeviceCamera.pictures);
        // FIRST_PICTURE: the next picture of the sequence comes without focusing again.
        deliverPicture(jpeg(80, 60, Color.RED));
        assertFalse(device().hasRequestedAutoFocus());
        assertEquals(2, DeviceCamera.pictures);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        deliverPicture(jpeg(80, 60, Color.RED));

        // With EVERY_PICTURE, autofocus is requested again once picture 3 arrives, and the count
        // stays at 3, so the next picture waits for another focus callback.
        choose(R.id.focous_behaviour_settings_radio_group, "EVERY_PICTURE");
        assertEquals("EVERY_PICTURE", prefs().getString("pref_focus_behaviour", null));
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        device().invokeAutoFocusCallback(true, camera.camera);
        deliverPicture(jpeg(80, 60, Color.RED));
        assertTrue(device().hasRequestedAutoFocus());
        assertEquals(3, DeviceCamera.pictures);
    }

    /**
     * Builds a face whose rect is a 100x100 square with its top-left corner at the given point.
     */
    static Camera.Face face(int left, int top) {
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(left, top, left + 100, top + 100);
        return face;
    }

    @Test
    public void detectedFacesBecomeMeteringAreas() throws Exception {
        // Hardware detection of up to four faces is advertised. With AUTO_FACE stored, face
        // detection must be running once the display is sized to 640x360.
        configureCamera(p -> p.set("max-num-detected-faces-hw", "4"));
        start();
        prefs().edit().putString("pref_focus_mode", "AUTO_FACE").apply();
        idle();
        display(640, 360);
        assertTrue(DeviceCamera.faceDetecting);

        // AUTO_FACE meters on the first face alone, at weight 1000. AUTO_FACE_MEAN keeps both
        // faces and gives the second a weight of 500.
        Camera.Face[] faces = {face(-300, -200), face(100, 50)};
        DeviceCamera.faceListener.onFaceDetection(faces, camera.camera);
        List<Camera.Area> areas = parameters().getMeteringAreas();
        assertEquals(1, areas.size());
        assertEquals(faces[0].rect, areas.get(0).rect);
        assertEquals(1000, areas.get(0).weight);

        prefs().edit().putString("pref_focus_mode", "AUTO_FACE_MEAN").apply();
        idle();
        DeviceCamera.faceListener.onFaceDetection(faces, camera.camera);
        areas = parameters().getMeteringAreas();
        assertEquals(2, areas.size());
        assertEquals(faces[1].rect, areas.get(1).rect);
        assertEquals(500, areas.get(1).weight);
    }

    /** A device's face detector, which finds one face centred where the test says. */
    @Implements(FaceDetector.class)
    public static class DeviceFaceDetector {
        /**
         * Shared by all instances and set by the test before a frame is delivered. findFaces
         * dereferences it, so leaving it null throws.
         */
        static PointF midPoint;
        @RealObject
        FaceDetector real;

        /**
         * Ignores the bitmap, builds a face through the constructor that takes the detector,
         * writes its private midpoint fields by reflection and reports one face. The caller's
         * array needs at least one slot.
         */
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, real));
            ReflectionHelpers.setField(faces[0], "mMidPointX", midPoint.x);
            ReflectionHelpers.setField(faces[0], "mMidPointY", midPoint.y);
            return 1;
        }
    }

    @Test
    @Config(shadows = DeviceFaceDetector.class)
    public void facesFoundInPreviewFramesBecomeMeteringAreas() throws Exception {
        configureCamera(p -> { });
        start();
        prefs().edit().putString("pref_focus_mode", "AUTO_FACE_MEAN").apply();
        idle();
        // The mode switch and the midpoint are set before the frame is delivered, and the capture
        // press comes after it, so the metering area checked comes from that frame's face.
        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE_BUFFERED");
        DeviceFaceDetector.midPoint = new PointF(480, 120);
        device().invokePreviewCallback(CaptureJobsTest.frame());
        // 480 / 640 × 2000 − 1000 = 500 and 120 / 480 × 2000 − 1000 = −500. The area asserted next
        // is the 2x2 square around that point.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        // 480,120 of the 640x480 frame lies at 500,-500 of the camera's -1000..1000 area.
        assertEquals(new Rect(499, -501, 501, -499), parameters().getMeteringAreas().get(0).rect);
    }

    @Test
    public void flashRadiosKeepSupportedModesAndApplyTheChoice() {
        // Only auto and off are advertised, so only the AUTO and NOFLASH radios remain, and the
        // icon starts as flash off.
        configureCamera(p -> p.set("flash-mode-values", "auto,off"));
        start();
        assertEquals(List.of("AUTO", "NOFLASH"), tags(R.id.config_content_flash_modes_radio));
        CustomImageView icon = view(R.id.button_flash_mode);
        assertEquals(R.drawable.ic_flash_off_white_48dp, icon.getResourceId());

        choose(R.id.config_content_flash_modes_radio, "AUTO");
        assertEquals("AUTO", prefs().getString("pref_flash", null));
        assertEquals("auto", parameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_auto_white_48dp, icon.getResourceId());

        // Each choice stores its name, sets the camera's own value (AUTO becomes auto, NOFLASH
        // becomes off) and swaps the icon to match.
        choose(R.id.config_content_flash_modes_radio, "NOFLASH");
        assertEquals("off", parameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_white_48dp, icon.getResourceId());
    }

    @Test
    public void resolutionRadiosListTheSizesAndApplyTheChoice() {
        configureCamera(p -> { });
        // The size is committed synchronously before start(), so the settings load it and its
        // radio starts checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_capture_size", "640x480").commit();
        start();
        RadioButton stored = view(R.id.config_content_resolution_radio).findViewWithTag("640x480");
        assertTrue(stored.isChecked());
        assertNotNull("a code-made radio draws its circle", stored.getButtonDrawable());
        String label = stored.getText().toString();
        // 640 × 480 = 307,200 pixels, shown as 0.3 MP, and 640 / 480 = 1.33 is the aspect. The
        // middle of the label is not checked.
        assertTrue(label, label.startsWith("640x480 ") && label.endsWith("(0.3 MP) (1.33)"));
        assertEquals(640, parameters().getPictureSize().width);

        choose(R.id.config_content_resolution_radio, "800x600");
        assertEquals("800x600", prefs().getString("pref_capture_size", null));
        assertEquals(800, parameters().getPictureSize().width);
        assertEquals(600, parameters().getPictureSize().height);

        // In PREVIEW_SEQUENCE the same radios set the preview size instead. The choice is written
        // under both preview-size keys and to the camera's preview size.
        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE");
        choose(R.id.config_content_resolution_radio, "320x240");
        assertEquals("320x240", prefs().getString("pref_preview_size", null));
        assertEquals("320x240", prefs().getString("pref_preview_size_preview_mode", null));
        assertEquals(320, parameters().getPreviewSize().width);
    }

    @Test
    public void settingsSectionStoresItsChoices() {
        configureCamera(p -> { });
        start();
        // Each checkbox click stores its boolean preference as true, where the default is false.
        click(R.id.checkbox_settings_shutter_sound);
        click(R.id.checkbox_settings_force_camera1);
        assertTrue(prefs().getBoolean("pref_shutter_sound", false));
        assertTrue(prefs().getBoolean("pref_force_camera1_api", false));

        SeekBar interval = view(R.id.pref_capture_interval_seekbar);
        TextView intervalValue = view(R.id.pref_capture_interval_value);
        // Progress 300 shows the fastest label, and 1500 shows 1500 / 1000 to two places, 1.50.
        // setProgress sends no touch events, so the test calls onStopTrackingTouch itself before
        // it checks the stored 1500.
        interval.setProgress(300);
        assertEquals(activity.getString(R.string.pref_capture_interval_value_fastest), intervalValue.getText().toString());
        interval.setProgress(1500);
        assertEquals("1.50", intervalValue.getText().toString());
        shadowOf(interval).getOnSeekBarChangeListener().onStopTrackingTouch(interval);
        assertEquals(1500L, prefs().getLong("pref_interval", 0));

        SeekBar exposure = view(R.id.pref_exposure_compensation_seekbar);
        // The default range gives a max of 12 with progress 6 in the middle, and progress 9 shows
        // 9 − 6 = 3. After the stop-tracking call and idle(), that 3 is both stored and applied to
        // the camera.
        assertEquals(12, exposure.getMax());
        assertEquals(6, exposure.getProgress());
        exposure.setProgress(9);
        assertEquals("3", ((TextView) view(R.id.pref_exposure_compensation_value)).getText().toString());
        shadowOf(exposure).getOnSeekBarChangeListener().onStopTrackingTouch(exposure);
        idle();
        assertEquals(3, prefs().getInt("pref_exposure_compensation", 0));
        assertEquals(3, parameters().getExposureCompensation());
    }

    @Test
    public void zoomButtonsStepTheZoomWhileHeld() throws Exception {
        // Zoom support with a maximum of 3 is advertised, which makes the zoom buttons visible.
        configureCamera(p -> {
            p.set("zoom-supported", "true");
            p.set("max-zoom", "3");
        });
        start();
        assertEquals(View.VISIBLE, visibility(R.id.button_zoom_in));
        // Pressing steps the zoom at once (0 to 1) and again 100 ms later (to 2). The next 200 ms
        // end at 3, the maximum, and after release another 100 ms brings no further step.
        touch(R.id.button_zoom_in, MotionEvent.ACTION_DOWN);
        assertEquals(1, parameters().getZoom());
        later(100);
        assertEquals(2, parameters().getZoom());
        later(200);
        assertEquals(3, parameters().getZoom());
        touch(R.id.button_zoom_in, MotionEvent.ACTION_UP);
        later(100);
        assertEquals(3, parameters().getZoom());

        // Zoom out also steps at once (3 to 2) and again after 100 ms (to 1). After release, 300
        // ms pass with no change, so stepping stops on release rather than at zero.
        touch(R.id.button_zoom_out, MotionEvent.ACTION_DOWN);
        later(100);
        assertEquals(1, parameters().getZoom());
        touch(R.id.button_zoom_out, MotionEvent.ACTION_UP);
        later(300);
        assertEquals(1, parameters().getZoom());
    }

    @Test
    public void touchOnThePreviewSetsTheFocusAreaOfTheNextCapture() throws Exception {
        configureCamera(p -> { });
        start();
        display(640, 360);
        // The event is dispatched straight to the preview, so its coordinates are in the preview's
        // own space.
        MotionEvent touch = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 350, 0);
        preview().dispatchTouchEvent(touch);

        // A 56 px square (8.75% of the 640 px screen) around the touch, kept inside the 480x360 preview.
        Rect focus = new Rect(72, 304, 128, 360);
        // Centred on x 100, the 56 px square spans 72..128. Centred on y 350 it would reach 378,
        // so it is pushed up to 304..360. The overlay's x is 72 scaled by 640 / 480, which is 96.
        assertEquals(640f * 72 / 480, view(R.id.focus_rectangle).getX(), 0.01f);
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        assertEquals(focus, parameters().getFocusAreas().get(0).rect);
        // The metering area is a 112 px square (twice the side) around the same touch: x 44..156,
        // and y 294..406 shifted up to 248..360.
        assertEquals(new Rect(44, 248, 156, 360), parameters().getMeteringAreas().get(0).rect);
    }

    @Test
    public void previewKeepsItsAspectAndThePanelsTakeTheRest() throws Exception {
        configureCamera(p -> { });
        start();
        // A 360 px height gives a 4:3 preview 480 px wide (360 × 4 / 3), centred. The other 160 px
        // are split as 80 for each button column, and the config panel covers exactly the
        // preview's 480x360.
        display(640, 360);

        FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams) preview().getLayoutParams();
        assertEquals(480, preview.width);
        assertEquals(Gravity.CENTER, preview.gravity);
        assertEquals(80, view(R.id.left_buttons).getLayoutParams().width);
        assertEquals(80, view(R.id.right_buttons).getLayoutParams().width);
        assertEquals(480, view(R.id.config_content).getLayoutParams().width);
        assertEquals(360, view(R.id.config_content).getLayoutParams().height);
    }

    @Test
    public void rotationTurnsTheOverlayAndThePictures() {
        configureCamera(p -> { });
        start();
        Drawable focusIcon = ((CustomImageView) view(R.id.button_focus_mode)).getDrawable();

        // Angle 0 gives code 1. The buttons and the config panel turn their views by 270 degrees,
        // while the focus button keeps rotation 0 and gets a new drawable instead.
        new OrientationListener(activity, activity).onOrientationChanged(0);
        assertEquals(1, activity.orientation);
        assertEquals(270f, view(R.id.button_settings).getRotation(), 0f);
        assertEquals(270f, view(R.id.config_content).getRotation(), 0f);
        assertNotSame(focusIcon, ((CustomImageView) view(R.id.button_focus_mode)).getDrawable());
        assertEquals(0f, view(R.id.button_focus_mode).getRotation(), 0f);

        // The back camera's sensor is at 90 degrees; code 1 adds none.
        assertEquals("90", parameters().get("rotation"));

        // Angle 270 gives code 3, which puts the buttons back at rotation 0 and sets the picture
        // rotation to 0.
        new OrientationListener(activity, activity).onOrientationChanged(270);
        assertEquals(3, activity.orientation);
        assertEquals(0f, view(R.id.button_settings).getRotation(), 0f);
        assertEquals("0", parameters().get("rotation"));
    }

    @Test
    public void lastPictureOpensInAViewer() throws Exception {
        configureCamera(p -> { });
        start();
        // One picture is captured and saved first so that there is a last picture to open.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        awaitSaved(1);

        // With no activity able to view the file, the click starts nothing.
        click(R.id.button_last_picture);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A viewer is registered for a view intent carrying the saved file's URI and image/jpeg.
        // The next click must start an intent with that same action, URI and type.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(android.net.Uri.parse("file://" + savedPictures()[0].getPath()), "image/jpeg");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
        click(R.id.button_last_picture);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(view.getData(), started.getData());
        assertEquals("image/jpeg", started.getType());
    }

    @Test
    public void backClosesTheConfigPanelFirst() {
        configureCamera(p -> { });
        start();
        // Back with the panel open only closes it. A second back, with the panel closed, finishes
        // the activity.
        click(R.id.button_settings);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, visibility(R.id.config_content));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adIsLoadedAndFollowsThePreview() {
        configureCamera(p -> { });
        start();
        AdView ad = view(R.id.adView);
        // AdView sets the text "Ad" only in loadAd, so this text shows that an ad was requested at
        // start.
        assertEquals("Ad", ad.getText().toString());

        // While a capture runs, the ad is hidden and disabled. Delivering the picture shows and
        // enables it again.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertFalse(ad.isEnabled());
        deliverPicture(jpeg(80, 60, Color.RED));
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.isEnabled());

        // AdView's pause and resume only toggle enabled, so these checks show that the activity's
        // pause and resume reach the ad.
        controller.pause();
        assertFalse(ad.isEnabled());
        controller.resume();
        assertTrue(ad.isEnabled());
    }
}
