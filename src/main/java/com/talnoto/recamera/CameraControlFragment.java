/*
 * Draws and drives the camera's control overlay: the shutter, zoom, mode and settings buttons, a
 * shared config panel of radio groups, the focus and metering rectangles, the saving progress bar,
 * the buffer and memory indicators, and an ad banner. A user choice is written to
 * SharedPreferences. onSharedPreferenceChanged then reloads the controller's settings and
 * refreshes icons or the resolution list. Camera and saver callbacks may arrive off the UI thread,
 * so several of them check for the main looper and otherwise post a small Runnable that holds this
 * fragment. Lifecycle order matters: onViewCreated finds the layout views, onActivityCreated opens
 * prefs, onResume registers the listener, and initViews (run when the camera opens) fills
 * buttonViews, which later callbacks read.
 */
package com.talnoto.recamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, and it never assigns controller itself. controller must be set before onViewCreated
 * runs, because that method already reads controller.getSettings().
 */
public abstract class CameraControlFragment extends Fragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener,
        View.OnTouchListener, SeekBar.OnSeekBarChangeListener, CameraCallback,
        OrientationCallback, PendingCountListener, SettingsListener
{
    /**
     * The single config panel; onClick makes one of its five sections visible at a time. It is
     * rotated and resized along with the device rotation.
     */
    protected ViewGroup configContent;
    protected View savingIconProgress;
    protected TextView pictureCountView;

    protected LinearLayout resolutionConfig;
    protected LinearLayout captureIntervalParent;
    protected LinearLayout bufferStatus;
    protected LinearLayout exposureParent;
    protected LinearLayout captureModesConfig;
    protected LinearLayout focusModesConfig;
    protected LinearLayout flashModesConfig;
    protected LinearLayout settingsConfig;
    protected ImageView memoryAlertIcon;
    protected SharedPreferences prefs;
    /**
     * Views keyed by resource id that onRotationChanged turns with the device. Appending an id
     * that is already present replaces its entry, so the picture count view is held once though it
     * is appended three times.
     */
    protected SparseArray allViews;
    /**
     * Built in initViews, so it stays null until the camera has opened. Every method that looks
     * buttons up here (the icon updaters, updateCaptureButton, onPreviewSizeChanged) depends on
     * that having happened.
     */
    protected SparseArray buttonViews;
    protected AbstractCameraFragment controller;

    protected LinearLayout leftButtons;
    protected RelativeLayout rightButtons;
    protected View rootView;

    /**
     * Index 0 is the focus-area rectangle and index 1 the metering-area rectangle; each focus or
     * metering callback leaves exactly one of them visible.
     */
    protected ImageView[] focusRectangles;
    /**
     * Id of the config button that last opened the panel. It starts at 0, so the first press of
     * any config or settings button opens the panel instead of toggling it.
     */
    protected int lastConfigButtonId;
    /**
     * Set by onTouch and read by ZoomRepeatRunnable on the same looper; true ends the repeating
     * zoom loop at its next run.
     */
    boolean zoomReleased;
    /**
     * Peak pending-save count of the current batch, used as the progress bar's maximum; it returns
     * to 0 when nothing is pending.
     */
    private int savingCount;
    /**
     * Looked up in initViews, so it is null until the camera opens; every later use checks for
     * null first.
     */
    private AdView adView;

    /**
     * The open callback may come from a camera thread. initViews touches views, so it runs
     * directly only on the main looper and is otherwise posted through runOnUiThread.
     */
    @Override
    public void onCameraOpened() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initViews();
        } else {
            getActivity().runOnUiThread(new InitViewsRunnable(this));
        }
    }

    /**
     * After a capture, shows the focus rectangle again, hides the metering one and refreshes the
     * last-picture button, on the UI thread.
     */
    @Override
    public void onCaptureFinished() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetFocusRectangles();
        }
        else {
            getActivity().runOnUiThread(new FocusResetRunnable(this));
        }
    }

    /**
     * Every view in allViews gets the same clockwise angle from rotationDegrees. CustomImageView
     * icons get a newly rotated bitmap, while other views are turned with setRotation.
     */
    @Override
    public void onRotationChanged(int rotation, int lastRotation)
    {
        for (int index = 0; index < allViews.size(); ++index)
        {
            View v = (View) allViews.get(allViews.keyAt(index));
            int rotationDegreesCW = rotationDegrees(rotation);
            Resources res;
            if (v instanceof CustomImageView) {
                CustomImageView img = ((CustomImageView) v);
                int drawRes = img.getResourceId();
                res = getResources();
                // The bitmap is decoded fresh from the resource each time, so the angle applies to
                // the unrotated image and does not add up across calls: a turn to 90 followed by a
                // turn to 180 shows 180, not 270.
                Bitmap bm = BitmapFactory.decodeResource(res, drawRes);
                Matrix m = new Matrix();
                m.postRotate(rotationDegreesCW);
                Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                        bm.getHeight(), m, true);
                img.setImageDrawable(new BitmapDrawable(res, bitmap));
                continue;
            }
            // View.setRotation exists only from Honeycomb on; on older versions only the
            // CustomImageView icons follow the rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                v.setRotation(rotationDegreesCW);
                // The config panel is also resized, since at 90 or 270 degrees its width and
                // height must swap to fit between the button columns.
                if (v == configContent) {
                    resizeConfigPanel(rotationDegreesCW);
                }

            }
        }
    }

    // maps the activity's orientation value to a clockwise rotation in degrees.
    static private int rotationDegrees(int rotation)
    {
        // Values other than 1, 2 and 4, including 0, leave the result at 0, so the view is not
        // rotated; for example, 2 gives 90.
        int rotationDegreesCW = 0;
        switch (rotation)
        {
            case 1:
                rotationDegreesCW = 270;
                break;
            case 2:
                rotationDegreesCW = 90;
                break;
            case 4:
                rotationDegreesCW = 180;
                break;
        }
        return rotationDegreesCW;
    }

    // sizes the config panel to the space between the two button panels, swapping the
    // dimensions when the panel is rotated by 90 or 270 degrees.
    private void resizeConfigPanel(int rotationDegreesCW)
    {
        int configPanelWidth, configPanelHeight;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Both button columns are assumed to share leftButtons' width. A 1920x1080 screen with 240
        // px columns gives a 1440x1080 panel, or 1080x1440 at 90 or 270 degrees, which appears
        // 1440 wide again once turned.
        configPanelWidth = metrics.widthPixels - leftButtons.getLayoutParams().width * 2;
        configPanelHeight = metrics.heightPixels;

        if (rotationDegreesCW == 270 || rotationDegreesCW == 90) {
            configPanelWidth = metrics.heightPixels;
            configPanelHeight = metrics.widthPixels - leftButtons.getLayoutParams().width * 2;
        }

        ViewGroup.LayoutParams params = configContent.getLayoutParams();
        params.width = configPanelWidth;
        params.height = configPanelHeight;
        configContent.setLayoutParams(params);
    }

    /**
     * Runs on the UI thread each time the camera opens. It checks each radio group's button from
     * the controller's settings, probes focus and flash support, builds the resolution list, wires
     * the click and touch listeners, restores the exposure seek bar, hides the zoom buttons when
     * there is no zoom, and requests an ad.
     */
    private void initViews()
    {
        View fragmentView = rootView;
        ArrayList<Pair<RadioGroup, RadioButton>> remove = new ArrayList<>();

        RadioGroup rg = (RadioGroup) fragmentView.findViewById(R.id.config_content_capture_modes_radio);
        for (int index = 0; index < rg.getChildCount(); ++index) {
            RadioButton radio = (RadioButton) rg.getChildAt(index);
            // A radio's tag must be the exact name of an enum constant, or valueOf throws
            // IllegalArgumentException. The same holds for the focus, flash and focus-behaviour
            // groups below.
            CaptureMode mode = CaptureMode.valueOf((String) radio.getTag());
            styleRadioButton(radio);
            if (controller.getSettings().captureMode == mode) {
                radio.setChecked(true);
            }
        }

        rg = (RadioGroup) fragmentView.findViewById(R.id.config_content_focus_modes_radio);
        for (int index = 0; index < rg.getChildCount(); ++index) {
            RadioButton radio = (RadioButton) rg.getChildAt(index);
            FocusMode focusMode = FocusMode.valueOf((String) radio.getTag());
            // A false return from setFocusMode marks the mode as unsupported. Its button is only
            // collected here, because removing a child inside this loop would shift the indexes
            // being walked and skip the next button.
            if (controller.setFocusMode(focusMode)) {
                styleRadioButton(radio);
                if (controller.getSettings().focusMode == focusMode) {
                    radio.setChecked(true);
                }
            }
            else {
                remove.add(new Pair<>((RadioGroup)radio.getParent(), radio));
            }
        }

        rg = (RadioGroup) fragmentView.findViewById(R.id.config_content_flash_modes_radio);
        for (int index = 0; index < rg.getChildCount(); ++index) {
            RadioButton radio = (RadioButton) rg.getChildAt(index);
            FlashMode flashMode = FlashMode.valueOf((String) radio.getTag());
            // Flash modes are probed the same way; unsupported ones go into the same removal list.
            if (controller.setFlashMode(flashMode)) {
                styleRadioButton(radio);
                if (controller.getSettings().flashMode == flashMode) {
                    radio.setChecked(true);
                }
            }
            else {
                remove.add(new Pair<>((RadioGroup)radio.getParent(), radio));
            }
        }


        rg = (RadioGroup) fragmentView.findViewById(R.id.focous_behaviour_settings_radio_group);
        for (int index = 0; index < rg.getChildCount(); ++index) {
            RadioButton radio = (RadioButton) rg.getChildAt(index);
            FocusBehaviour mode = FocusBehaviour.valueOf((String) radio.getTag());
            styleRadioButton(radio);
            if (controller.getSettings().focusBehaviour == mode) {
                radio.setChecked(true);
            }
        }


        // The resolution list follows the stored capture mode, or SINGLE_PHOTO when none is
        // stored, not the controller's current setting.
        String captureModeStr = prefs.getString("pref_capture_mode", CaptureMode.SINGLE_PHOTO.name());
        populateResolutions(CaptureMode.valueOf(captureModeStr));

        // remove any views not supported
        for (Pair<RadioGroup, RadioButton> entry : remove) {
            // The removal runs only after every group has been walked, and unsupported buttons
            // were never styled, so they never got a click listener.
            entry.first.removeView(entry.second);
        }

        CheckBox settingsShutterSound = (CheckBox) fragmentView.findViewById(R.id.checkbox_settings_shutter_sound);
        settingsShutterSound.setOnClickListener(this);
        CheckBox settingsForceCamera2 = (CheckBox) fragmentView.findViewById(R.id.checkbox_settings_force_camera1);
        settingsForceCamera2.setOnClickListener(this);

        // text view with pic count.
        TextView view = (TextView) fragmentView.findViewById(R.id.button_picture_count);
        // The count stays hidden until onShotCountChanged reports a positive count in COUNT_UP
        // burst mode.
        this.allViews.append(R.id.button_picture_count, view);
        view.setVisibility(View.INVISIBLE);

        // all clickable buttons
        int res[] = new int[] {
                R.id.button_capture, R.id.button_capture_mode,
                R.id.button_focus_mode, R.id.button_settings,
                R.id.button_picture_count, R.id.button_resolution,
                R.id.button_flash_mode, R.id.button_last_picture, R.id.button_zoom_in, R.id.button_zoom_out
        };
        // Rebuilt on each camera opening. Each id below must exist in the layout, since
        // findViewById returns null for a missing one and setOnClickListener would then throw.
        buttonViews = new SparseArray();
        for (int index = 0; index< res.length; ++index) {
            // index 0 is the shutter
            View v = fragmentView.findViewById(res[index]);
            v.setOnClickListener(this);
            buttonViews.append(res[index], v);
            allViews.append(res[index], v);
        }

        // The icons are set only after buttonViews is filled, because both updaters look their
        // button up there.
        updateFlashModeIcon(controller.getSettings().flashMode);
        updateFocusModeIcon(controller.getSettings().focusMode);

        ((View) buttonViews.get(R.id.button_capture)).setOnTouchListener(this);

        updateLastPictureButton();

        // Only PREVIEW_SEQUENCE_BUFFERED is tested here; onSettingsChanged and onBufferAgeChanged
        // also show the status for PHOTO_SEQUENCE_BUFFERED.
        if (controller.getSettings().captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
            bufferStatus.setVisibility(View.VISIBLE);
        }
        else {
            bufferStatus.setVisibility(View.INVISIBLE);
        }

        SeekBar exposureSeekBar = (SeekBar)exposureParent.findViewById(R.id.pref_exposure_compensation_seekbar);
        exposureSeekBar.setOnSeekBarChangeListener(this);
        // The pair is used as an exposure range, with first as the lower bound. The seek bar
        // cannot go negative, so it runs from 0 to second - first, and a stored value is shifted
        // by -first. For (-3, 3): max is 6, and a stored 0 gives progress 3, the middle; for
        // (-4, 2) it gives progress 4.
        Pair<Integer, Integer> range = controller.getExposureRange();
        exposureSeekBar.setMax(range.second - range.first);
        int progressVal = prefs.getInt("pref_exposure_compensation", 0);
        // This step and the next net to stored + |first|, which equals stored - first only while
        // first is zero or negative.
        progressVal += Math.abs(range.first) - range.second;
        exposureSeekBar.setProgress(progressVal + range.second);

        // Zoom buttons take touch events rather than clicks, so holding one down repeats the zoom
        // step until release.
        if (controller.hasZoom()) {
            ((View) buttonViews.get(R.id.button_zoom_in)).setOnTouchListener(this);
            ((View) buttonViews.get(R.id.button_zoom_out)).setOnTouchListener(this);
        }
        else {
            ((View) buttonViews.get(R.id.button_zoom_in)).setVisibility(View.INVISIBLE);
            ((View) buttonViews.get(R.id.button_zoom_out)).setVisibility(View.INVISIBLE);
        }
        // initViews runs each time the camera opens, so each opening requests a new ad.
        adView = (AdView) rootView.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Must run on the UI thread; onCaptureFinished posts it there when needed.
     */
    final void resetFocusRectangles()
    {
        focusRectangles[0].setVisibility(View.VISIBLE);
        focusRectangles[1].setVisibility(View.INVISIBLE);
        updateLastPictureButton();
    }

    /**
     * The last-picture button shows only once a saved picture has a path.
     */
    private void updateLastPictureButton()
    {
        // lastPath is read fresh at each call, so the button follows the saver's latest result.
        ImageView view = (ImageView) buttonViews.get(R.id.button_last_picture);
        view.setVisibility(controller.getPictureSaver().lastPath != null ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Three cases: while previewing, the button gets its normal look and the memory alert is
     * hidden; while capturing without preview, it gets the pressed look; otherwise its background
     * is left as it was.
     */
    final void updateCaptureButton()
    {
        Button b = (Button) buttonViews.get(R.id.button_capture);
        if (!controller.isPreviewing()) {
            if (controller.isCapturing()) {
                b.setBackgroundResource(R.drawable.round_button_pressed);
            }
        }
        else {
            b.setBackgroundResource(R.drawable.round_button_normal);
            setMemoryAlertVisible(false);
        }

        // show and resume the ad only while previewing.
        boolean isPreviewing = controller.isPreviewing();
        if (adView != null) {
            // The visibility checks make each state change call resume or pause only once, however
            // often this method runs.
            if (isPreviewing && adView.getVisibility() != View.VISIBLE) {
                adView.setVisibility(View.VISIBLE);
                adView.resume();
            } else if (!isPreviewing && adView.getVisibility() == View.VISIBLE) {
                adView.pause();
                adView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Photo modes list picture sizes and check the one in pref_capture_size. The two preview modes
     * list preview sizes and check the one in pref_preview_size_preview_mode. The group's tag
     * records which kind is listed (1 for pictures, 0 for previews), so a call for the kind
     * already shown leaves the buttons and their checked state untouched.
     */
    private void populateResolutions(CaptureMode mode)
    {
        List<PreviewSize> previewSizes;
        String previewSizePref;
        RadioGroup rg = (RadioGroup) this.rootView.findViewById(R.id.config_content_resolution_radio);

        boolean skipRepopulate, checked;
        Integer state = (Integer)rg.getTag();
        if (mode != CaptureMode.PREVIEW_SEQUENCE && mode != CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
            // Example: two photo-mode calls in a row. The first finds a null tag and fills the
            // list; the second finds 1 and skips.
            skipRepopulate = state != null && state == 1;
            previewSizes = controller.getPictureSizes();
            previewSizePref = prefs.getString("pref_capture_size", null);
            rg.setTag(1);
        }
        else {
            skipRepopulate = state != null && state == 0;
            previewSizes = controller.getPreviewSizes();
            previewSizePref = prefs.getString("pref_preview_size_preview_mode", null);
            // a bit hacky!
            rg.setTag(0);
        }

        checked = false;
        // A stored "1920x1080" splits into "1920" and "1080". A value without exactly one x checks
        // no button, and non-numeric parts make parseInt throw NumberFormatException.
        String[] captureSize = previewSizePref != null ? previewSizePref.split("x") : null;
        if (!skipRepopulate) {
            for (int radioIndex = 0; radioIndex < rg.getChildCount(); ++radioIndex) {
                View radio = rg.getChildAt(radioIndex);
                // Listeners are detached before the old buttons are dropped.
                radio.setOnClickListener(null);
            }
            rg.removeAllViews();
            for (int sizeIndex = 0; sizeIndex < previewSizes.size(); ++sizeIndex) {
                PreviewSize size = previewSizes.get(sizeIndex);
                // For 1920x1080 this gives 2.0736 MP and a ratio of 1.777…, so the label reads
                // "1920x1080    (2.1 MP) (1.78)" with the size padded to 12 characters. The tag
                // keeps the plain "1920x1080", which onClick stores and split("x") later parses.
                float mp = (float) (size.width * size.height) / 1000000.0f;
                float ratio = ((float) size.width / (float) size.height);
                String label = "" + size.width + "x" + size.height;
                String realLabel = String.format("%-12s (%3.1f MP) (%1.2f)", label, mp, ratio);
                RadioButton radio = new AppCompatRadioButton(getActivity());

                radio.setText(realLabel);
                radio.setLayoutParams(new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.MATCH_PARENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT));
                radio.setTag(label);
                rg.addView(radio);
                styleRadioButton(radio);

                // checked stops matching after the first hit, so a size listed twice gets only one
                // checked button.
                if (captureSize != null && captureSize.length == 2 && !checked && Integer.parseInt(captureSize[0]) == size.width && Integer.parseInt(captureSize[1]) == size.height) {
                    radio.setChecked(true);
                    checked = true;
                }

            }
        }
    }

    /**
     * Every styled radio sends its clicks to onClick, which acts on the parent group's id. The 12
     * dp padding becomes 36 px at a density of 3.0.
     */
    private void styleRadioButton(RadioButton radio)
    {
        // wrap content with padding
        Resources r = this.getResources();
        int padInDp = 12;
        int padInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padInDp, r.getDisplayMetrics());
        radio.setOnClickListener(this);
        radio.setPadding(0, padInPx, 0, padInPx);
    }

    /**
     * Every focus mode except NONE shares the white icon.
     */
    private void updateFocusModeIcon(FocusMode focusMode)
    {
        CustomImageView view = (CustomImageView)buttonViews.get(R.id.button_focus_mode);
        switch (focusMode) {
            case NONE:
                view.setImageDrawable(R.drawable.ic_center_focus_strong_disabled_48dp);
                break;
            default:
                view.setImageDrawable(R.drawable.ic_center_focus_strong_white_48dp);
                break;
        }
    }


    /**
     * Any flash mode other than these three leaves the icon unchanged.
     */
    private void updateFlashModeIcon(FlashMode flashMode)
    {
        CustomImageView view = (CustomImageView)buttonViews.get(R.id.button_flash_mode);
        switch (flashMode) {
            case NOFLASH:
                view.setImageDrawable(R.drawable.ic_flash_off_white_48dp);
                break;
            case FLASH:
                view.setImageDrawable(R.drawable.ic_flash_on_white_48dp);
                break;
            case AUTO:
                view.setImageDrawable(R.drawable.ic_flash_auto_white_48dp);
                break;
        }
    }


    /**
     * Visible becomes invisible; invisible or gone becomes visible.
     */
    private void toggleConfigPanel()
    {
        boolean isGone = configContent.getVisibility() == View.VISIBLE;
        configContent.setVisibility(isGone ? View.INVISIBLE : View.VISIBLE);
    }



    /**
     * initViews relies on fields set here (rootView, allViews, bufferStatus, exposureParent), so
     * it must run after this method.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        this.allViews = new SparseArray();
        this.rootView = view;

        leftButtons = (LinearLayout) view. findViewById(R.id.left_buttons);
        rightButtons = (RelativeLayout) view.findViewById(R.id.right_buttons);
        configContent = (ViewGroup)view.findViewById(R.id.config_content);
        // The panel starts hidden and is raised above its siblings so it draws over the preview.
        configContent.setVisibility(View.INVISIBLE);
        configContent.bringToFront();
        this.allViews.append(R.id.config_content, configContent);

        // initialize reference to all relevant config panels.
        captureModesConfig = (LinearLayout) view.findViewById(R.id.config_content_capture_modes);
        focusModesConfig = (LinearLayout) view.findViewById(R.id.config_content_focus_modes);
        flashModesConfig = (LinearLayout) view.findViewById(R.id.config_content_flash_modes);
        settingsConfig = (LinearLayout) view.findViewById(R.id.config_content_settings);
        resolutionConfig = (LinearLayout) view.findViewById(R.id.config_content_resolution);

        focusRectangles = new ImageView[2];
        focusRectangles[0] = (ImageView) view.findViewById(R.id.focus_rectangle);
        focusRectangles[1] = (ImageView) view.findViewById(R.id.focus_rectangle_2);
        pictureCountView = (TextView) view.findViewById(R.id.button_picture_count);
        this.allViews.append(R.id.button_picture_count, pictureCountView);

        savingIconProgress = view.findViewById(R.id.saving_icon_progress);
        ImageView imageSave = (ImageView) savingIconProgress.findViewById(R.id.image_save);
        this.allViews.append(R.id.image_save, imageSave);

        captureIntervalParent = (LinearLayout)view.findViewById(R.id.pref_capture_interval_parent);
        SeekBar intervalSeekBar = (SeekBar)captureIntervalParent.findViewById(R.id.pref_capture_interval_seekbar);
        intervalSeekBar.setOnSeekBarChangeListener(this);
        intervalSeekBar.incrementProgressBy(500);
        // The interval is held in settings in milliseconds and is cast to int for the seek bar.
        intervalSeekBar.setProgress((int)controller.getSettings().interval);

        bufferStatus = (LinearLayout)view.findViewById(R.id.buffer_status);
        this.allViews.append(R.id.buffer_status, bufferStatus);

        memoryAlertIcon = (ImageView) view.findViewById(R.id.memory_alert_icon);
        exposureParent = (LinearLayout)view.findViewById(R.id.pref_exposure_compensation_parent);
    }

    /**
     * Writes the visibility only when it actually changes; callers on other threads go through
     * MemoryAlertRunnable.
     */
    private void setMemoryAlertVisible(boolean visible) {
        if (visible && memoryAlertIcon.getVisibility() != View.VISIBLE) { memoryAlertIcon.setVisibility(View.VISIBLE); }
        else if (!visible && memoryAlertIcon.getVisibility() == View.VISIBLE) { memoryAlertIcon.setVisibility(View.INVISIBLE); }
    }

    /**
     * Receives the age of the buffered frames: 2500 ms shows "2.5s". In non-buffered modes the
     * status is hidden instead.
     */
    @Override
    public void onBufferAgeChanged(long frameTimeMs) {
        if (controller.getSettings().captureMode != CaptureMode.PREVIEW_SEQUENCE_BUFFERED
                && controller.getSettings().captureMode != CaptureMode.PHOTO_SEQUENCE_BUFFERED) {
            if (bufferStatus.getVisibility() == View.VISIBLE) { bufferStatus.setVisibility(View.INVISIBLE); }
        }
        else {
            bufferStatus.setVisibility(View.VISIBLE);
            TextView text = (TextView) bufferStatus.findViewById(R.id.buffer_text_seconds);
            text.setText(String.format("%2.1fs", frameTimeMs / 1000.0f));
        }
    }

    /* Focus callbacks -------------*/
    @Override
    public final void onMeteringAreaChanged(Rect meteringAreaRect)
    {
        // turn off first focus layout.
        focusRectangles[0].setVisibility(View.INVISIBLE);
        focusRectangles[1].setVisibility(View.VISIBLE);

        float xFinal, yFinal;
        // Rect coordinates are in viewSize units and are scaled to the root view's pixels. With a
        // 1920 px wide root, a viewSize width of 1440 and left 720, x becomes 960. The rectangle's
        // own width and height are used without this scaling.
        xFinal = (float)rootView.getWidth() * (float) (meteringAreaRect.left) / controller.getSettings().viewSize.width;
        yFinal = (float) rootView.getHeight() * (float) (meteringAreaRect.top) / controller.getSettings().viewSize.height;

        ViewGroup.LayoutParams params = focusRectangles[1].getLayoutParams();
        params.width = meteringAreaRect.width();
        params.height = meteringAreaRect.height();
        focusRectangles[1].setLayoutParams(params);

        setViewPosition(focusRectangles[1], xFinal, yFinal);
    }

    /**
     * Uses the same mapping as the metering callback, for the focus rectangle. settings.viewSize
     * must be non-null, which onPreviewSizeChanged ensures.
     */
    @Override
    public final void onFocusAreaChanged(Rect focusAreaRect)
    {
        focusRectangles[0].setVisibility(View.VISIBLE);
        focusRectangles[1].setVisibility(View.INVISIBLE);

        float xFinal, yFinal;
        xFinal = (float) rootView.getWidth() * (float) (focusAreaRect.left) / (float) controller.getSettings().viewSize.width;
        yFinal = (float) rootView.getHeight() * (float) (focusAreaRect.top) / (float) controller.getSettings().viewSize.height;

        ViewGroup.LayoutParams params = focusRectangles[0].getLayoutParams();
        params.width = focusAreaRect.width();
        params.height = focusAreaRect.height();
        focusRectangles[0].setLayoutParams(params);
        setViewPosition(focusRectangles[0], xFinal, yFinal);
    }

    /**
     * From Honeycomb on, the view is placed with setX and setY. Older versions use margins, which
     * need MarginLayoutParams or the cast throws ClassCastException; fractions are dropped, so
     * 960.7 becomes 960.
     */
    private static void setViewPosition(View view, float x, float y)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setX(x);
            view.setY(y);
        }
        else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.invalidate();
        }
    }

    /** Settings callbacks ----------------*/
    @Override
    public void onStateChanged(final int state)
    {
        // State changes may come from a camera thread. updateCaptureButton touches views and reads
        // the controller's state itself, so it runs directly only on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateCaptureButton();
        }
        else {
            getActivity().runOnUiThread(new CaptureButtonRunnable(this).setData(state));
        }

    }

    /**
     * Stores the new preview size in settings, recomputes and reports the focus rect, rotates the
     * config panel, then sizes both button columns and the config panel around the preview.
     */
    @Override
    public void onPreviewSizeChanged(int width, int height)
    {
        CameraSettings settings = controller.getSettings();
        if (settings.viewSize == null) {
            // The -1 placeholder makes the first real size always differ, so the settings listener
            // is told about it.
            settings.viewSize = new PreviewSize(settings.host, -1, -1);
        }

        if (settings.viewSize.width != width || settings.viewSize.height != height) {
            settings.viewSize.width = width;
            settings.viewSize.height = height;
            if (settings.listener != null) {
                settings.listener.onSettingsChanged(settings);
            }
        }
        // The focus rect is recomputed on every call, even when the size did not change.
        controller.getSettings().updateFocusRect();

        CameraCallback callback = controller.getListener();
        if (callback != null) {
            callback.onFocusAreaChanged(controller.getSettings().takeFocusRect());
        }

        // The host must be MainActivity; its orientation feeds the same angle mapping that
        // onRotationChanged uses.
        MainActivity mainActivity = (MainActivity)getActivity();
        int rotationDegreesCW = rotationDegrees(mainActivity.orientation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            configContent.setRotation(rotationDegreesCW);
        }

        // each button panel takes half of the space beside the preview, but at least the width of a button icon.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int overlayWidth = (int)((float)(metrics.widthPixels - width) * 0.50f);
        ImageView image = (ImageView) buttonViews.get(R.id.button_capture_mode);
        // Example: on a 1920 px wide screen with a 1440 px preview, each column gets
        // (1920-1440)*0.5 = 240. With an 1800 px preview, 60 is raised to the icon's intrinsic
        // width, for example 144, and the columns turn transparent because they now overlap the
        // preview.
        if (overlayWidth < image.getDrawable().getIntrinsicWidth()) {
            overlayWidth = image.getDrawable().getIntrinsicWidth();
        }

        RelativeLayout.LayoutParams leftParams = (RelativeLayout.LayoutParams) leftButtons.getLayoutParams();
        RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightButtons.getLayoutParams();
        leftParams.width = overlayWidth;
        rightParams.width = overlayWidth;
        // if the panels are wider than the free space, do not set a background (i.e. transparent).
        if (overlayWidth > (int)((float)(metrics.widthPixels - width) * 0.50f))
        {
            leftButtons.setBackgroundColor(Color.TRANSPARENT);
            rightButtons.setBackgroundColor(Color.TRANSPARENT);
        }

        // resize only after the two button panels.
        leftButtons.setLayoutParams(leftParams);
        rightButtons.setLayoutParams(rightParams);
        // Older SDKs pass 0 because configContent was not rotated there, so its size must not
        // swap.
        resizeConfigPanel(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? rotationDegreesCW : 0);
    }

    /**
     * The buffer status shows only for the two buffered modes. Flash choices are disabled for
     * PREVIEW_SEQUENCE, PREVIEW_SEQUENCE_BUFFERED and VIDEO_SEQUENCE and enabled for the photo
     * modes.
     */
    @Override
    public final void onSettingsChanged(CameraSettings controls) {
        RadioGroup rg;
        rg = (RadioGroup) flashModesConfig.findViewById(R.id.config_content_flash_modes_radio);

        switch (controls.captureMode) {
            case PHOTO_SEQUENCE_BUFFERED:
                bufferStatus.setVisibility(View.VISIBLE);
                setChildrenEnabled(rg, true);
                break;
            case PHOTO_SEQUENCE:
                bufferStatus.setVisibility(View.INVISIBLE);
                setChildrenEnabled(rg, true);
                break;
            case PREVIEW_SEQUENCE:
                bufferStatus.setVisibility(View.INVISIBLE);
                setChildrenEnabled(rg, false);
                break;
            case PREVIEW_SEQUENCE_BUFFERED:
                bufferStatus.setVisibility(View.VISIBLE);
                setChildrenEnabled(rg, false);
                break;
            case SINGLE_PHOTO:
                bufferStatus.setVisibility(View.INVISIBLE);
                setChildrenEnabled(rg, true);
                break;
            case VIDEO_SEQUENCE:
                bufferStatus.setVisibility(View.INVISIBLE);
                setChildrenEnabled(rg, false);
                break;
        }
    }

    /**
     * Memory warnings may come from any thread; the icon is changed only on the UI thread.
     */
    @Override
    public final void onLowMemoryChanged(final boolean show)
    {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setMemoryAlertVisible(show);
        }
        else {
            getActivity().runOnUiThread(new MemoryAlertRunnable(this).setData(show));
        }
    }

    @Override
    public final void onShotCountChanged(int count)
    {
        // In COUNT_UP burst mode the count is shown above zero and hidden at zero or below, and
        // its text is updated either way.
        if (controller.getSettings().getEffectiveBurstMode() == BurstMode.COUNT_UP) {
            TextView button = (TextView) this.allViews.get(R.id.button_picture_count);
            if (count > 0 && button.getVisibility() != View.VISIBLE) {
                button.setVisibility(View.VISIBLE);
            }
            if (count <= 0 && button.getVisibility() == View.VISIBLE) {
                button.setVisibility(View.INVISIBLE);
            }
            button.setText(String.valueOf(count));
        }

        // In SINGLE_PHOTO mode the controller is reset as soon as a shot has been counted.
        if (controller.getSettings().captureMode == CaptureMode.SINGLE_PHOTO && count > 0) {
            controller.reset();
        }
    }



    /**
     * Pending-save counts come from the saver and may arrive off the UI thread.
     */
    @Override
    public final void onPendingCountChanged(final int count) {
        // update UI on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateSavingProgress(count);
        }
        else {
            getActivity().runOnUiThread(new SavingProgressRunnable(this).setData(count));
        }
    }

    /* End settings callbacks ----------------*/
    static private void setChildrenEnabled(ViewGroup vg, boolean enabled)
    {
        // A null group is ignored, and only direct children change state.
        if (vg != null) {
            for (int index = 0; index < vg.getChildCount(); ++index) {
                vg.getChildAt(index).setEnabled(enabled);
            }
        }
    }

    /**
     * savingCount is the batch peak and start is the number already saved. Pending 5 gives 0 of 5,
     * then pending 3 gives 2 of 5. If pending then rises to 7, the peak becomes 7 and start 0, but
     * 0/7 is below the current 0.4, so the bar stays at 2 with a new maximum of 7; it only moves
     * forward within a batch.
     */
    final void updateSavingProgress(int count) {
        if (count > 0) {
            if (savingIconProgress.getVisibility() != View.VISIBLE) {
                savingIconProgress.setVisibility(View.VISIBLE);
            }
            this.savingCount = Math.max(savingCount, count);
            int start = savingCount - count;

            ProgressBar progressImageView = (ProgressBar) savingIconProgress.findViewById(R.id.progressBar);
            // The finished fraction is measured against the old maximum, before setMax replaces
            // it.
            float currentFinished = (float) progressImageView.getProgress() / progressImageView.getMax();
            progressImageView.setMax(savingCount);

            float nextFinished = (float) start / this.savingCount;
            if (nextFinished > currentFinished) {
                progressImageView.setProgress(start);
            }
        }
        else {
            // At zero pending the peak and the bar reset, so the next batch starts its own count.
            this.savingCount = 0;
            ((ProgressBar) savingIconProgress.findViewById(R.id.progressBar)).setProgress(0);
            if (savingIconProgress.getVisibility() == View.VISIBLE) {
                savingIconProgress.setVisibility(View.INVISIBLE);
            }
            // The saved file now has its path, which the last-picture button opens.
            updateLastPictureButton();
        }
    }

    /**
     * Returns true when the press was used to hide a showing config panel, and false when the
     * panel was already hidden.
     */
    @Override
    public final boolean onBackPressed() {
        if (configContent.getVisibility() != View.INVISIBLE) {
            configContent.setVisibility(View.INVISIBLE);
            return true;
        }
        else {
            return false;
        }
    }

    /* Lifecycle functions. */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * prefs opens the package name plus "_preferences", the file the default SharedPreferences
     * uses. prefs is null until this runs, and onResume, initViews and onClick all read it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Every key change, including this fragment's own writes, reloads all settings and calls
     * prepareCapture(false) before the key decides what to refresh. key must be non-null, since a
     * switch on a null String throws NullPointerException.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        int t = -1;
        controller.getSettings().loadPreferences(prefs);
        controller.prepareCapture(false);
        // Maps each key to a refresh case; keys not listed keep -1 and refresh nothing.
        switch (key) {
            case "pref_focus_mode":
                t = 2;
                break;
            case "pref_capture_mode":
                t = 0;
                break;
            case "pref_flash":
                t = 1;
                break;
            case "pref_capture_size":
                t = 3;
                break;
            case "pref_preview_size":
                t = 4;
        }
        switch (t) {
            // Every capture mode ends in an empty case, so a capture mode change refreshes nothing
            // beyond the reload above.
            case 0:
                switch (controller.getSettings().captureMode) {
                    case VIDEO_SEQUENCE:break;
                    case PHOTO_SEQUENCE:break;
                    case SINGLE_PHOTO:break;
                    case PREVIEW_SEQUENCE:break;
                    case PHOTO_SEQUENCE_BUFFERED:break;
                    case PREVIEW_SEQUENCE_BUFFERED:break;
                }
                break;
            case 1:
                updateFlashModeIcon(controller.getSettings().flashMode);
                break;
            case 2:
                updateFocusModeIcon(controller.getSettings().focusMode);
                break;
            // Capture-size and preview-size changes both rebuild the list, and populateResolutions
            // leaves it as it is when the kind shown has not changed.
            case 3:
            /* fall through */
            case 4:
                populateResolutions(controller.getSettings().captureMode);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching; the fragment manager adds it to container.
        return inflater.inflate(R.layout.fragment_control, container, false);
    }

    @Override
    public void onDestroy()
    {
        // The ad exists only if the camera opened at least once.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered here and registered again in onResume, so preference changes do not drive
        // the controller while paused; guard is cleared in step with that.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        ((MainActivity)getActivity()).guard = null;
        if (adView != null) { adView.pause(); }
    }

    /**
     * Checkboxes write their boolean preference, radio buttons write their group's preference and
     * may close the panel, and any other view is handled as a panel or picture button.
     */
    @Override
    public void onClick(View view) {
        int prefIndex = -1;
        if (view instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) view;
            switch (checkBox.getId()) {
                // Checkboxes only write their preference; the reload happens in
                // onSharedPreferenceChanged.
                case R.id.checkbox_settings_force_camera1:
                    prefs.edit().putBoolean("pref_force_camera1_api", checkBox.isChecked()).apply();
                    break;
                case R.id.checkbox_settings_shutter_sound:
                    prefs.edit().putBoolean("pref_shutter_sound", checkBox.isChecked()).apply();
                    break;
            }
        }
        else if (view instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) view;
            boolean stopConfig = true;
            // The radio's parent must be a RadioGroup, since the cast throws otherwise.
            switch (((RadioGroup)radioButton.getParent()).getId()) {
                case R.id.config_content_resolution_radio:
                    // 0 means a preview mode, 1 a photo mode. A preview mode writes the tag to
                    // both preview keys, so the list checks it again when it is rebuilt later.
                    prefIndex = controller.getSettings().captureMode == CaptureMode.PREVIEW_SEQUENCE || controller.getSettings().captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED ? 0 : 1;
                    if (prefIndex == 0) { prefs.edit().putString("pref_preview_size", (String) radioButton.getTag()).putString("pref_preview_size_preview_mode", (String) radioButton.getTag()).apply(); }
                    else { prefs.edit().putString("pref_capture_size", (String) radioButton.getTag()).apply(); }

                    break;
                case R.id.focous_behaviour_settings_radio_group:
                    prefs.edit().putString("pref_focus_behaviour", (String) radioButton.getTag()).apply();
                    // Focus behaviour and unlisted groups leave the panel open; every other choice
                    // closes it.
                    stopConfig = false;
                    break;
                case R.id.config_content_focus_modes_radio:
                    prefs.edit().putString("pref_focus_mode", (String) radioButton.getTag()).apply();
                    break;
                case R.id.config_content_flash_modes_radio:
                    prefs.edit().putString("pref_flash", (String) radioButton.getTag()).apply();
                    break;
                case R.id.config_content_capture_modes_radio:
                    String currentMode = prefs.getString("pref_capture_mode", null);
                    String selectedMode = (String) radioButton.getTag();
                    // compareTo returns 0 for equal strings, so re-tapping the current mode writes
                    // nothing and skips the reset.
                    if (currentMode == null || currentMode.compareTo(selectedMode)!= 0) {
                        prefs.edit().putString("pref_capture_mode", selectedMode).apply();
                        controller.reset();
                        // The list is rebuilt here for the new mode, because the preference
                        // listener rebuilds it only for size keys.
                        populateResolutions(CaptureMode.valueOf(selectedMode));
                    }
                    break;
                default:
                    stopConfig = false;
                    break;
            }
            // hide the config panel once a choice was made.
            if (stopConfig) { configContent.setVisibility(View.INVISIBLE); }
        }
        else {
            int newConfigViewId = view.getId();
            switch (view.getId()) {
                case R.id.button_focus_mode:
                case R.id.button_resolution:
                case R.id.button_flash_mode:
                case R.id.button_capture_mode:
                    boolean wasVisible = configContent.getVisibility() != View.INVISIBLE;
                    boolean showPanel = true;
                    // Example: with the panel hidden and the focus section opened last, a tap on
                    // flash opens the flash section. A second tap on flash hides the panel without
                    // touching the sections, and a third shows it again.
                    if (this.lastConfigButtonId == newConfigViewId) {
                        toggleConfigPanel();
                        showPanel = !wasVisible;
                    }
                    else {
                        configContent.setVisibility(View.VISIBLE);
                        this.lastConfigButtonId = newConfigViewId;
                    }
                    if (showPanel) {
                        // all these configs reflect the category as a RadioGroup
                        settingsConfig.setVisibility(View.INVISIBLE);
                        switch (newConfigViewId) {
                            case R.id.button_focus_mode:
                                captureModesConfig.setVisibility(View.INVISIBLE);
                                focusModesConfig.setVisibility(View.VISIBLE);
                                flashModesConfig.setVisibility(View.INVISIBLE);
                                resolutionConfig.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.button_resolution:
                                captureModesConfig.setVisibility(View.INVISIBLE);
                                focusModesConfig.setVisibility(View.INVISIBLE);
                                flashModesConfig.setVisibility(View.INVISIBLE);
                                resolutionConfig.setVisibility(View.VISIBLE);
                                break;
                            case R.id.button_flash_mode:
                                captureModesConfig.setVisibility(View.INVISIBLE);
                                focusModesConfig.setVisibility(View.INVISIBLE);
                                flashModesConfig.setVisibility(View.VISIBLE);
                                resolutionConfig.setVisibility(View.INVISIBLE);
                                break;
                            case R.id.button_capture_mode:
                                captureModesConfig.setVisibility(View.VISIBLE);
                                focusModesConfig.setVisibility(View.INVISIBLE);
                                flashModesConfig.setVisibility(View.INVISIBLE);
                                resolutionConfig.setVisibility(View.INVISIBLE);
                                break;
                        }
                    }
                    break;
                case R.id.button_last_picture:
                    // pop intent to view picture
                    final String picturePath = controller.getPictureSaver().lastPath;
                    if (picturePath != null) {
                        // The saver's path becomes a file URI typed image/jpeg for any viewer app.
                        Uri uriPath = Uri.parse("file://" + picturePath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uriPath, "image/jpeg");

                        // resolveActivity returns null when no app handles the intent;
                        // startActivity is then skipped, which avoids an
                        // ActivityNotFoundException.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case R.id.button_settings:
                    // Follows the same toggle as the config buttons and shares lastConfigButtonId
                    // with them, so switching between settings and another button opens the panel
                    // instead of toggling it.
                    wasVisible = configContent.getVisibility() != View.INVISIBLE;
                    showPanel = true;
                    if (this.lastConfigButtonId == newConfigViewId) {
                        toggleConfigPanel();
                        showPanel = !wasVisible;
                    }
                    else {
                        configContent.setVisibility(View.VISIBLE);
                        this.lastConfigButtonId = newConfigViewId;
                    }
                    if (showPanel) {
                        settingsConfig.setVisibility(View.VISIBLE);
                        captureModesConfig.setVisibility(View.INVISIBLE);
                        focusModesConfig.setVisibility(View.INVISIBLE);
                        flashModesConfig.setVisibility(View.INVISIBLE);
                        resolutionConfig.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // prefs was opened in onActivityCreated, which runs before onResume.
        prefs.registerOnSharedPreferenceChangeListener(this);
        ((MainActivity)getActivity()).guard = this;
        CheckBox shutterSound = (CheckBox) settingsConfig.findViewById(R.id.checkbox_settings_shutter_sound);
        // The shutter-sound box is restored from prefs, defaulting to unchecked.
        shutterSound.setChecked(prefs.getBoolean("pref_shutter_sound", false));
        if (adView != null) { adView.resume(); }
    }

    /**
     * Only updates the value labels; the preferences are written in onStopTrackingTouch. For the
     * interval, a value below 500 shows the "fastest" string and 1500 shows "1.50".
     */
    @Override
    public void onProgressChanged(SeekBar seek, int value, boolean fromUser) {
        if (seek == captureIntervalParent.findViewById(R.id.pref_capture_interval_seekbar)) {
            TextView seekText = (TextView)captureIntervalParent.findViewById(R.id.pref_capture_interval_value);
            if (value < 500) {
                seekText.setText(getResources().getString(R.string.pref_capture_interval_value_fastest));
            }
            else {
                seekText.setText(String.format("%2.2f", value / 1000.0f));
            }
        }
        else if (seek == exposureParent.findViewById(R.id.pref_exposure_compensation_seekbar)) {
            TextView seekText = (TextView)exposureParent.findViewById(R.id.pref_exposure_compensation_value);
            Pair<Integer, Integer> range = controller.getExposureRange();
            // offset is second - |first|, so exposure nets to value - |first|. With (-3, 3),
            // progress 5 shows 2; with (-4, 2), progress 0 shows -4.
            int offset = range.second - Math.abs(range.first);
            int exposure = value - range.second + offset;
            seekText.setText(String.valueOf(exposure));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {

    }

    /**
     * Writes only when the drag ends, so one drag causes a single preference change and a single
     * reload in onSharedPreferenceChanged.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        if (seek == captureIntervalParent.findViewById(R.id.pref_capture_interval_seekbar)) {
            // The interval is stored as a long count of milliseconds.
            prefs.edit().putLong("pref_interval", seek.getProgress()).apply();
        }
        else if (seek == exposureParent.findViewById(R.id.pref_exposure_compensation_seekbar)) {
            Pair<Integer, Integer> range = controller.getExposureRange();
            int offset = range.second - Math.abs(range.first);
            int exposure = seek.getProgress() - range.second + offset;
            prefs.edit().putInt("pref_exposure_compensation", exposure).apply();
        }
    }

    // repeats a zoom step while a zoom button is held down.
    class ZoomRepeatRunnable implements Runnable {
        /**
         * The Handler of the looper current in onTouch, so each run happens on the thread that
         * handled the touch.
         */
        final Handler h;
        /**
         * Set to +1 for zoom in and -1 for zoom out.
         */
        int direction;
        ZoomRepeatRunnable(Handler h) { this.h = h; }
        @Override
        public void run() {
            // Each onTouch call builds a new Handler and ZoomRepeatRunnable, so the removeCallbacks on
            // ACTION_UP targets an instance that was never posted. The running loop stops through
            // this flag, which is checked before each repeat.
            if (zoomReleased) {
                // release handler.
                h.removeCallbacks(this);
            }
            else {
                // No bound is checked here; setZoom receives getZoom() plus direction as it
                // stands.
                controller.setZoom(controller.getZoom() + direction);
                // repeat after 100 ms.
                h.postDelayed(this, 100);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A new Handler and runnable are made for every touch event, including those on the
        // shutter, which does not use them.
        Handler handler = new Handler(Looper.myLooper());
        ZoomRepeatRunnable zoomRunnable = new ZoomRepeatRunnable(handler);

        switch (view.getId()) {
            case R.id.button_capture:
                // In COUNT_UP mode, down reloads settings and prepares a capture, and up resets
                // the controller. Other actions return false and are not consumed.
                if (controller.getSettings().getEffectiveBurstMode() == BurstMode.COUNT_UP) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            controller.getSettings().loadPreferences(prefs);
                            controller.prepareCapture(false);
                            break;
                        case MotionEvent.ACTION_UP:
                            controller.reset();
                            break;
                        default:
                            return false;
                    }
                }
                else if (controller.getSettings().getEffectiveBurstMode() == BurstMode.COUNT_DOWN) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        default:
                            return false;
                    }
                }
                break;
            case R.id.button_zoom_in:
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        zoomReleased = true;
                        handler.removeCallbacks(zoomRunnable);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // The flag is cleared before posting, so the first run steps the zoom at
                        // once.
                        zoomReleased = false;
                        zoomRunnable.direction = 1;
                        handler.post(zoomRunnable);
                        break;
                }
                break;
            case R.id.button_zoom_out:
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        zoomReleased = true;
                        handler.removeCallbacks(zoomRunnable);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        zoomReleased = false;
                        zoomRunnable.direction = -1;
                        handler.post(zoomRunnable);
                        break;
                }
                break;
        }
        // All other cases, including other burst modes, report the event as consumed.
        return true;
    }



    /**
     * Posted by onCameraOpened so initViews runs on the UI thread.
     */
    static class InitViewsRunnable implements Runnable
    {
        final CameraControlFragment fragment;
        InitViewsRunnable(CameraControlFragment fragment) { this.fragment = fragment; }

        @Override
        public void run() {
            fragment.initViews();
        }
    }

    /**
     * Posted by onStateChanged; run refreshes the button from the controller's state.
     */
    static class CaptureButtonRunnable implements Runnable {
        final CameraControlFragment fragment;
        CaptureButtonRunnable(CameraControlFragment fragment) { this.fragment = fragment; }
        int value;
        CaptureButtonRunnable setData(int value) { this.value = value; return this; }

        @Override
        public void run() {
            fragment.updateCaptureButton();
        }
    }

    /**
     * Carries the pending count from onPendingCountChanged to updateSavingProgress on the UI
     * thread.
     */
    static class SavingProgressRunnable implements Runnable
    {
        final CameraControlFragment fragment;
        int value;
        SavingProgressRunnable(CameraControlFragment fragment) { this.fragment = fragment; }
        SavingProgressRunnable setData(int value) { this.value = value; return this; }

        @Override
        public void run() {
            fragment.updateSavingProgress(value);
        }
    }

    /**
     * Carries the show flag from onLowMemoryChanged onto the UI thread.
     */
    static class MemoryAlertRunnable implements Runnable {
        final CameraControlFragment fragment;
        boolean value;
        MemoryAlertRunnable(CameraControlFragment fragment) { this.fragment = fragment; }
        MemoryAlertRunnable setData(boolean value) { this.value = value; return this; }

        @Override
        public void run() {
            fragment.setMemoryAlertVisible(value);
        }
    }

    /**
     * Posted by onCaptureFinished when the capture ends off the UI thread.
     */
    static class FocusResetRunnable implements Runnable {
        final CameraControlFragment cameraFrag;
        FocusResetRunnable(CameraControlFragment fragment) {
            this.cameraFrag = fragment;
        }
        @Override
        public void run() {
            cameraFrag.resetFocusRectangles();
        }
    }
}
