/*
 * Robolectric tests that press the real capture button through touch events and check each capture
 * mode from start to finish: how many pictures the camera was asked for, and which files end up in
 * Pictures/Recamera with what content. Each test sets the camera's parameters with
 * configureCamera, calls start, and picks a mode by its radio tag. It then plays the device by
 * delivering JPEGs or invoking the preview callback. later moves both the wall clock and the main
 * looper forward, and awaitSaved waits for the background saves before any file is checked.
 */
package com.talnoto.recamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CaptureJobsTest extends AppTestBase {
    @Test
    public void singlePhotoSavesOnePicture() throws Exception {
        configureCamera(p -> { });
        start();
        byte[] picture = jpeg(800, 600, Color.RED);

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        assertEquals(1, DeviceCamera.pictures);
        assertEquals(R.drawable.round_button_pressed, shadowOf(view(R.id.button_capture).getBackground()).getCreatedFromResId());
        // The saving icon is already visible once the JPEG is delivered, before the background
        // save ends.
        deliverPicture(picture);
        assertEquals(View.VISIBLE, view(R.id.saving_icon_progress).getVisibility());
        awaitSaved(1);

        assertEquals(1, DeviceCamera.pictures);
        assertEquals(1, savedPictures().length);
        // The file holds exactly the delivered bytes, so a photo is written without being encoded
        // again.
        assertArrayEquals(picture, Files.readAllBytes(savedPictures()[0].toPath()));
        assertEquals(R.drawable.round_button_normal, shadowOf(view(R.id.button_capture).getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view(R.id.saving_icon_progress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_last_picture).getVisibility());

        // A new batch of saves starts its bar from empty, whatever the last batch reached.
        ProgressBar bar = view(R.id.progressBar);
        // The counts 2, 1, 0 drain one batch, and the trailing 1 opens the next, so the bar must
        // read 0 and not the level the earlier batch reached.
        for (int pending : new int[]{2, 1, 0, 1}) {
            controls.updateSavingProgress(pending);
        }
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void photoSequenceShootsAtTheIntervalWhileHeld() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("pref_interval", 300).apply();

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        // The first picture is requested on the press itself, without waiting for the interval.
        assertEquals(1, DeviceCamera.pictures);
        deliverPicture(jpeg(800, 600, Color.RED));
        assertEquals("1", ((TextView) view(R.id.button_picture_count)).getText().toString());
        // No request at 290 ms and one at 300 ms, which pins the gap to the 300 ms stored in
        // pref_interval.
        later(290);
        assertEquals(1, DeviceCamera.pictures);
        later(10);
        assertEquals(2, DeviceCamera.pictures);
        deliverPicture(jpeg(800, 600, Color.GREEN));
        assertEquals("2", ((TextView) view(R.id.button_picture_count)).getText().toString());

        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        // Two more intervals pass after the release with no new request, so lifting the button
        // ends the sequence.
        later(600);
        awaitSaved(2);
        assertEquals(2, DeviceCamera.pictures);
        assertEquals(2, savedPictures().length);
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void countDownSequenceStartsOnOneTapAndStopsOnTheNext() throws Exception {
        configureCamera(p -> { });
        // commit is used before start so that COUNT_DOWN is already stored when the app reads its
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("pref_burst_mode", "COUNT_DOWN").commit();
        start();
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        deliverPicture(jpeg(80, 60, Color.RED));
        // After a tap, the second request has been made by the time the first delivery returns,
        // with no idle in between.
        assertEquals(2, DeviceCamera.pictures);
        later(5);
        // A second press stops the sequence: once the pending picture is delivered, no third
        // request follows.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.GREEN));
        awaitSaved(2);
        assertEquals(2, DeviceCamera.pictures);
        assertEquals(2, savedPictures().length);
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void pictureBeforeTheIntervalIsDroppedAndRetaken() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("pref_interval", 1000).apply();
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        touch(R.id.button_capture, MotionEvent.ACTION_UP);

        later(100);
        // This press comes 100 ms after the first picture, inside the 1000 ms interval. It still
        // makes a request, but the camera is asked again once the interval has passed, and only
        // two of the three delivered pictures are saved.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.GREEN));
        assertEquals(2, DeviceCamera.pictures);
        later(1000);
        assertEquals(3, DeviceCamera.pictures);
        deliverPicture(jpeg(80, 60, Color.BLUE));
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        awaitSaved(2);
        assertEquals(2, savedPictures().length);
    }

    @Test
    public void bufferedPhotoSequenceSavesEveryPicture() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE_BUFFERED");

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        byte[][] pictures = {jpeg(800, 600, Color.RED), jpeg(800, 600, Color.GREEN), jpeg(800, 600, Color.BLUE)};
        // deliverPicture needs a pending callback, so the loop relies on each delivery leading to
        // the next takePicture while the button stays held.
        for (byte[] picture : pictures) {
            later(5);
            deliverPicture(picture);
        }
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        awaitSaved(3);

        assertEquals(3, savedPictures().length);
        for (int i = 0; i < 3; i++) {
            // savedPictures sorts by file name, so this checks that names sort in the order the
            // pictures were taken.
            assertArrayEquals(pictures[i], Files.readAllBytes(savedPictures()[i].toPath()));
        }

        // The buffered task waits for more frames, and the other modes' saves still run.
        choose(R.id.config_content_capture_modes_radio, "SINGLE_PHOTO");
        // SINGLE_PHOTO takes its picture on the press, so no release is needed before the fourth
        // file.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        awaitSaved(4);
        assertEquals(4, savedPictures().length);
    }

    /** A grey NV21 frame at the preview size the app chooses (the camera's largest, 640x480). */
    static byte[] frame() {
        // NV21 is a full luma plane followed by interleaved chroma at a quarter of its size:
        // 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Chroma is read as byte minus 128, so 128 everywhere gives zero colour offset and a grey
        // image.
        Arrays.fill(nv21, (byte) 128);
        return nv21;
    }

    /**
     * Each file must decode to 640x480, which shows that frames are encoded as JPEG at the preview
     * size.
     */
    static void assertPreviewJpegs(int count) throws Exception {
        assertEquals(count, savedPictures().length);
        for (File file : savedPictures()) {
            byte[] jpeg = Files.readAllBytes(file.toPath());
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(640, bitmap.getWidth());
            assertEquals(480, bitmap.getHeight());
        }
    }

    @Test
    public void previewSequenceSavesOneJpegPerFrameWhileHeld() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE");

        // Two frames arrive while the button is held and one after release, and only two files are
        // expected, so frames after the release are not saved.
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        device().invokePreviewCallback(frame());
        later(5);
        device().invokePreviewCallback(frame());
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        later(5);
        device().invokePreviewCallback(frame());
        awaitSaved(2);

        assertPreviewJpegs(2);
        assertTrue(camera.isPreviewing());
    }

    @Test
    public void bufferedPreviewSequenceSavesFramesFromBeforeThePress() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE_BUFFERED");

        // Before any press, frames only fill the buffer: the status appears, its age is at least
        // 0.2 s after a 250 ms gap, and nothing is saved.
        device().invokePreviewCallback(frame());
        later(250);
        device().invokePreviewCallback(frame());
        assertEquals(View.VISIBLE, view(R.id.buffer_status).getVisibility());
        String age = ((TextView) view(R.id.buffer_text_seconds)).getText().toString();
        // The "s" suffix is stripped and a decimal comma turned into a point, so locales that
        // print 0,25 parse too.
        assertTrue(age, Float.parseFloat(age.replace("s", "").replace(',', '.')) >= 0.2f);
        later(5);
        assertEquals(0, savedPictures().length);

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        device().invokePreviewCallback(frame());
        later(5);
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        later(5);
        device().invokePreviewCallback(frame());
        later(5);
        device().invokePreviewCallback(frame());
        // Three files match the two frames from before the press plus the one taken while held;
        // the two frames after release stay in the buffer.
        awaitSaved(3);

        assertPreviewJpegs(3);
        assertEquals(2, bufferedFrames());
    }

    int bufferedFrames() {
        PictureBuffer buffer = camera.photoBuffer;
        // The count of entries in the ring still holds after the write index wraps past the end:
        // with 8 entries, write 1 and read 7 give (1-7+8)%8 = 2.
        return (buffer.writeIndex - buffer.readIndex + buffer.entries.length) % buffer.entries.length;
    }

    @Test
    public void shutterSoundPlaysOnlyWhenSwitchedOn() throws Exception {
        configureCamera(p -> { });
        start();
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        // The shutter sound is off by default, so the first picture plays nothing.
        assertFalse(shadowOf(camera.soundPool).wasResourcePlayed(R.raw.shutter03));

        view(R.id.checkbox_settings_shutter_sound).performClick();
        later(5);
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        assertTrue(shadowOf(camera.soundPool).wasResourcePlayed(R.raw.shutter03));

        shadowOf(camera.soundPool).clearPlayed();
        // With the sound switched on, a preview sequence plays it as well, here by the time a
        // single frame and the release have happened.
        choose(R.id.config_content_capture_modes_radio, "PREVIEW_SEQUENCE");
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        device().invokePreviewCallback(frame());
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        assertTrue(shadowOf(camera.soundPool).wasResourcePlayed(R.raw.shutter03));
        // Waits for all three saves (two photos and one frame) so that none is still running when
        // the test ends.
        awaitSaved(3);
    }
}
