package com.talnoto.recamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;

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
        deliverPicture(picture);
        assertEquals(View.VISIBLE, view(R.id.saving_icon_progress).getVisibility());
        awaitSaved(1);

        assertEquals(1, DeviceCamera.pictures);
        assertEquals(1, savedPictures().length);
        assertArrayEquals(picture, Files.readAllBytes(savedPictures()[0].toPath()));
        assertEquals(R.drawable.round_button_normal, shadowOf(view(R.id.button_capture).getBackground()).getCreatedFromResId());
        assertEquals(View.INVISIBLE, view(R.id.saving_icon_progress).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_last_picture).getVisibility());
    }

    @Test
    public void photoSequenceShootsAtTheIntervalWhileHeld() throws Exception {
        configureCamera(p -> { });
        start();
        choose(R.id.config_content_capture_modes_radio, "PHOTO_SEQUENCE");
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("pref_interval", 300).apply();

        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        assertEquals(1, DeviceCamera.pictures);
        deliverPicture(jpeg(800, 600, Color.RED));
        assertEquals("1", ((TextView) view(R.id.button_picture_count)).getText().toString());
        later(290);
        assertEquals(1, DeviceCamera.pictures);
        later(10);
        assertEquals(2, DeviceCamera.pictures);
        deliverPicture(jpeg(800, 600, Color.GREEN));
        assertEquals("2", ((TextView) view(R.id.button_picture_count)).getText().toString());

        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        later(600);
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
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("pref_interval", 400).apply();
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.RED));
        touch(R.id.button_capture, MotionEvent.ACTION_UP);

        later(100);
        touch(R.id.button_capture, MotionEvent.ACTION_DOWN);
        deliverPicture(jpeg(80, 60, Color.GREEN));
        assertEquals(2, DeviceCamera.pictures);
        later(400);
        assertEquals(3, DeviceCamera.pictures);
        deliverPicture(jpeg(80, 60, Color.BLUE));
        touch(R.id.button_capture, MotionEvent.ACTION_UP);
        awaitSaved(2);
        assertEquals(2, savedPictures().length);
    }
}
