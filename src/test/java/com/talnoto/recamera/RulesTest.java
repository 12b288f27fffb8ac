/*
 * Checks rules that hold apart from the controls: focus-rectangle clamping, the exposure seek
 * bar's mapping of an uneven range, loading settings with defaults and size fallbacks, orientation
 * sectors, the picture ring's capacity and order, and the saver's pending count. The
 * focus-rectangle test calls a static method, and the buffer and saver tests build their objects
 * directly. The rest configure the camera and start the activity first.
 */
package com.talnoto.recamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.view.OrientationEventListener;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTestBase {
    @Test
    public void focusRectStaysInsideTheView() {
        // The results fit a square whose side is the third argument times the fourth. A 100 px
        // square (50 × 2) around 980 would span 930..1030, so it is shifted left to 900..1000
        // inside the 1000 px width.
        assertEquals(new Rect(900, 470, 1000, 570), AbstractCameraFragment.computeFocusRect(980, 520, 50, 2, 1000, 800));
        // A 50 px square around 10,5 would start at −15,−20, so it is pushed to 0,0.
        assertEquals(new Rect(0, 0, 50, 50), AbstractCameraFragment.computeFocusRect(10, 5, 50, 1, 1000, 800));
        // Around 500,799 the square would span y 774..824, so it is pushed up to end at the 800 px
        // height.
        assertEquals(new Rect(475, 750, 525, 800), AbstractCameraFragment.computeFocusRect(500, 799, 50, 1, 1000, 800));
    }

    @Test
    public void exposureSeekBarMapsAnUnevenRange() {
        // The range −4..2 has 6 steps, so the max is 6 and the progress is the value plus 4. The
        // stored −2 starts at progress 2, progress 0 reads −4 and progress 6 reads 2.
        configureCamera(p -> {
            p.set("min-exposure-compensation", "-4");
            p.set("max-exposure-compensation", "2");
        });
        storeExposure(-2);
        start();
        SeekBar exposure = view(R.id.pref_exposure_compensation_seekbar);
        assertEquals(6, exposure.getMax());
        assertEquals(2, exposure.getProgress());
        exposure.setProgress(0);
        assertEquals("-4", ((TextView) view(R.id.pref_exposure_compensation_value)).getText().toString());
        exposure.setProgress(6);
        assertEquals("2", ((TextView) view(R.id.pref_exposure_compensation_value)).getText().toString());
    }

    private static void storeExposure(int exposure) {
        // commit writes synchronously, so the value is in place before start() reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("pref_exposure_compensation", exposure).commit();
    }

    @Test
    public void preferencesLoadDefaultsAndSizes() {
        configureCamera(p -> { });
        start();
        CameraSettings settings = camera.getSettings();
        // With nothing stored, the settings take these defaults, and the burst mode in effect is
        // COUNT_DOWN.
        assertEquals(CaptureMode.SINGLE_PHOTO, settings.captureMode);
        assertEquals(FocusMode.NONE, settings.focusMode);
        assertEquals(FlashMode.NOFLASH, settings.flashMode);
        assertEquals(FocusBehaviour.FIRST_PICTURE, settings.focusBehaviour);
        assertEquals(0, settings.interval);
        assertEquals(BurstMode.COUNT_DOWN, settings.getEffectiveBurstMode());
        // No size stored yet: the camera's largest (last) size, written back.
        assertEquals(800, settings.captureSize.width);
        assertEquals("800x600", prefs().getString("pref_capture_size", null));
        assertEquals(640, settings.previewSize.width);

        // The stored values take effect only through an explicit loadPreferences call on the same
        // settings object.
        prefs().edit().putString("pref_capture_size", "320x240").putString("pref_burst_mode", "COUNT_DOWN")
                .putString("pref_capture_mode", "PHOTO_SEQUENCE").commit();
        settings.loadPreferences(prefs());
        assertEquals(320, settings.captureSize.width);
        assertEquals(240, settings.captureSize.height);
        assertEquals(BurstMode.COUNT_DOWN, settings.getEffectiveBurstMode());

        // An unusable size such as 0x0 falls back to the largest size, 800x600, which is written
        // back over the stored string.
        prefs().edit().putString("pref_capture_size", "0x0").commit();
        settings.loadPreferences(prefs());
        assertEquals(800, settings.captureSize.width);
        assertEquals("800x600", prefs().getString("pref_capture_size", null));
    }

    @Test
    public void orientationSectorsCoverEveryAngle() {
        configureCamera(p -> { });
        start();
        OrientationListener listener = new OrientationListener(activity, activity);
        // The landscape display is turned from the device's natural orientation.
        int[][] sectors = {{0, 1}, {44, 1}, {45, 4}, {134, 4}, {135, 2}, {224, 2}, {225, 3}, {314, 3}, {315, 1}, {359, 1}};
        for (int[] sector : sectors) {
            // Each angle follows the opposite angle, which always lies in another sector, so the
            // code must change for the check to pass. This covers 0..44 and 315..359 giving 1,
            // 45..134 giving 4, 135..224 giving 2 and 225..314 giving 3, each checked at both
            // ends.
            listener.onOrientationChanged((sector[0] + 180) % 360);
            listener.onOrientationChanged(sector[0]);
            assertEquals("angle " + sector[0], sector[1], activity.orientation);
        }
        // A device lying flat reports no angle, which keeps the last code.
        listener.onOrientationChanged(180);
        listener.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(2, activity.orientation);
    }

    @Test
    public void fullRingDropsTheOldestFrame() {
        // 640x720 NV21 frames fill a 16 MB heap's 15% share three times: a ring of three.
        PictureBuffer buffer = new PictureBuffer(RuntimeEnvironment.getApplication(), CameraFragment.STORAGE_TYPE,
                CameraFragment.BUFFER_MODE, 640, 720, ImageFormat.NV21);
        // An NV21 frame takes 640 × 720 × 1.5 = 691,200 bytes, and 15% of 16 MB, about 2.5 MB,
        // holds three whole frames.
        assertEquals(3, buffer.entries.length);
        assertNull(buffer.pollFrame());
        // Frames stamped 1 to 3 go in, but only 2 and 3 come back, oldest first, and then the
        // buffer is empty.
        for (long stamp = 1; stamp <= 3; stamp++) {
            buffer.addFrame(new byte[]{(byte) stamp}, stamp);
        }
        assertEquals(2, buffer.pollFrame().timestamp);
        assertEquals(3, buffer.pollFrame().timestamp);
        assertNull(buffer.pollFrame());

        // A JPEG ring keeps its frames when reconfigured to the same size.
        PictureBuffer jpegs = new PictureBuffer(RuntimeEnvironment.getApplication(), CameraFragment.STORAGE_TYPE,
                CameraFragment.BUFFER_MODE, 320, 240, ImageFormat.JPEG);
        jpegs.addFrame(new byte[]{1}, 1);
        // Reconfiguring to the same size and format returns false and leaves frame 1 readable.
        assertFalse(jpegs.reconfigure(320, 240, ImageFormat.JPEG));
        assertEquals(1, jpegs.pollFrame().timestamp);
    }

    @Test
    public void pendingCountRisesAndFallsWithTheSaves() throws Exception {
        PictureSaver saver = new PictureSaver();
        List<Integer> counts = new ArrayList<>();
        // The listener records each pending count as it is reported.
        saver.listener = counts::add;
        byte[] picture = jpeg(8, 6, 0);
        saver.saveAsync(RuntimeEnvironment.getApplication(), picture, picture.length, 8, 6, ImageFormat.JPEG, 1);
        saver.saveAsync(RuntimeEnvironment.getApplication(), picture, picture.length, 8, 6, ImageFormat.JPEG, 2);
        // Waits up to 300 × 10 ms, calling idle() each round so that pending main-thread work,
        // including listener calls, runs before the check.
        for (int i = 0; i < 300 && saver.pendingSaves > 0; i++) {
            Thread.sleep(10);
            idle();
        }
        // The count rises to 1 and then 2 as the saves are queued, falls to 1 and then 0 as they
        // finish, and both files exist.
        assertEquals(List.of(1, 2, 1, 0), counts);
        assertEquals(2, savedPictures().length);
    }
}
