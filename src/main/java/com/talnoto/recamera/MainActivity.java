/*
 * Gates the full-screen camera UI on the camera permission. With the permission granted, it asks
 * for storage write access, sets the layout and adds a CameraFragment on first creation. Without
 * it, it requests the permission, then relaunches the app in a fresh task on grant or shows a
 * permission dialog on refusal. An orientation listener is made on the first resume, enabled on
 * each resume where detection works, and disabled on pause.
 */
package com.talnoto.recamera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.OrientationEventListener;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends FragmentActivity {
    OrientationCallback guard;
    int orientation = -1;
    private OrientationEventListener orientationListener;

    @Override
    public void onBackPressed() {
        // Back is swallowed while no guard is set or while the guard handles it.
        if (guard == null || guard.onBackPressed())
            return;

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, which the window feature API requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Uses request code 1, which onRequestPermissionsResult relaunches on; no layout is
            // set on this path.
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    1);

        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
            setContentView(R.layout.activity_main);
            // Skipped on recreation, where the fragment manager restores the existing fragment, so
            // no second CameraFragment is added.
            if (savedInstanceState == null) {
                CameraFragment fragment = CameraFragment.newInstance();

                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Relaunches through the package's launch intent with the task cleared, so
                    // onCreate runs again with the camera permission and takes the permitted path.
                    Context context = getBaseContext();
                    Intent i = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);

                } else {
                    PermissionDialog permissionDialog = PermissionDialog.newInstance(
                            getString(R.string.request_permission));
                    // commitAllowingStateLoss is used because this callback can arrive after state
                    // is saved, where a plain commit throws.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(permissionDialog, "dialog");
                    ft.commitAllowingStateLoss();
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Created lazily and reused across resumes, while onPause only disables it.
        if (orientationListener == null)
            orientationListener = new OrientationListener(this, this);

        if (orientationListener.canDetectOrientation())
            orientationListener.enable();
    }
}
