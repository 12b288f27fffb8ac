/*
 * Checks launch. With the camera configured, start() brings up resumed camera and controls
 * fragments, a previewing camera and controls in their initial state. With a denied permission
 * result, the activity shows the permission dialog instead. The second test builds MainActivity
 * itself rather than going through start().
 */
package com.talnoto.recamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {
    @Test
    public void launcherStartsCameraAndControls() {
        configureCamera(p -> { });
        start();

        // Both fragments are resumed, the camera is open and previewing, the capture button is
        // shown and the config panel is hidden.
        assertTrue(camera.isResumed());
        assertTrue(controls.isResumed());
        assertNotNull(camera.camera);
        assertTrue(device().isPreviewing());
        assertEquals(View.VISIBLE, view(R.id.button_capture).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.config_content).getVisibility());
        // The resolution list is filled from the camera's picture sizes.
        assertEquals(3, ((android.view.ViewGroup) view(R.id.config_content_resolution_radio)).getChildCount());

        // Each resume puts a new preview in place of the paused one.
        controller.pause().resume();
        // After pause and resume the preview container holds exactly one child, so the old preview
        // is not left beside the new one.
        assertEquals(1, ((android.view.ViewGroup) view(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void refusedCameraShowsPermissionDialog() {
        // Built without configureCamera, and no container is found before the permission result
        // arrives.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.container));

        // A denied camera result adds a PermissionDialog under the tag "dialog" that shows the
        // request_permission message. Its positive button dismisses it.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();

        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof PermissionDialog);
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.request_permission), shadowOf(shown).getMessage());
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!shown.isShowing());
    }
}
