package com.talnoto.recamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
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
}
