/*
 * Capture settings for one camera fragment, read from shared preferences, with a SettingsListener
 * told about each change to a tracked value. The constructor sizes the default focus square from
 * the screen width. It then calls loadPreferences while listener is still null, so that first load
 * reports nothing. loadPreferences parses each mode with Enum.valueOf and each size from a "WxH"
 * string; a stored 0x0 size falls back to the last size the host lists, and that size is written
 * back. sizeListDirty and focusRectDirty are raised by the constructor and cleared by
 * getSupportedSizes and takeFocusRect.
 */
package com.talnoto.recamera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;

import java.util.ArrayList;
import java.util.List;

final class CameraSettings {
    final AbstractCameraFragment host;

    SettingsListener listener;

    CaptureMode captureMode;
    private int pictureCount;
    private BurstMode burstMode;
    int exposureCompensation;
    long interval;
    FocusBehaviour focusBehaviour;

    /**
     * The capture size.
     */
    PreviewSize captureSize;

    /**
     * The size the settings ask for; PreviewFrameHandler compares it with host.previewSize to
     * decide when to rebuild the face detector.
     */
    PreviewSize previewSize;
    PreviewFormat previewFormat;

    int jpegQuality;

    float focusAreaSize;
    Rect focusRect;

    FocusMode focusMode;
    FlashMode flashMode;

    PreviewSize viewSize;

    public CameraSettings(AbstractCameraFragment host, Activity activity, SharedPreferences preferences) {
        this.host = host;

        listener = null;

        captureSize = new PreviewSize(host, 0, 0);
        previewSize = new PreviewSize(host, 0, 0);
        viewSize = new PreviewSize(host, 0, 0);

        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The focus square's side is 8.75% of the screen width: 1080 px gives 94.5, half size 47,
        // so focusRect starts as (-47, -47, 47, 47) until updateFocusRect centres it.
        focusAreaSize = metrics.widthPixels * 0.0875f;
        int halfSize = (int) (focusAreaSize * 0.5f);
        focusRect = new Rect(-halfSize, -halfSize, halfSize, halfSize);
        sizeList = new ArrayList<PreviewSize>();

        loadPreferences(preferences);

        sizeListDirty = true;
        focusRectDirty = true;
        jpegQuality = 95;
    }

    boolean sizeListDirty;
    boolean focusRectDirty;
    /**
     * When true and the fragment lacks face detection support, PreviewFrameHandler runs software
     * face detection on each preview frame and fills meteringArea and hasMeteringArea.
     */
    boolean meteringLocked;
    boolean hasMeteringArea;
    List<FocusArea> meteringArea;
    int shutterSoundId;
    private ArrayList<PreviewSize> sizeList;

    /**
     * Creates the size at -1x-1 if it is missing, so any requested size counts as a change; the
     * listener hears only real changes.
     */
    private void setCaptureSize(int w, int h) {
        if (captureSize == null) {
            captureSize = new PreviewSize(host, -1, -1);
        }

        if (captureSize.width != w || captureSize.height != h) {
            captureSize.width = w;
            captureSize.height = h;
            if (listener != null) listener.onSettingsChanged(this);
        }
    }

    private void setPreviewSize(int w, int h) {
        if (previewSize == null) {
            previewSize = new PreviewSize(host, -1, -1);
        }

        if (previewSize.width != w || previewSize.height != h) {
            previewSize.width = w;
            previewSize.height = h;
            if (listener != null) listener.onSettingsChanged(this);
        }
    }

    /**
     * Hands out the live Rect, not a copy, so callers that change it change the settings; also
     * clears focusRectDirty.
     */
    public final Rect takeFocusRect() {
        focusRectDirty = false;
        return focusRect;
    }

    public final List<FocusArea> getMeteringArea() {
        return meteringArea;
    }

    /**
     * An unknown enum name or a malformed size string throws from valueOf or parseInt; each
     * tracked value notifies the listener only when it differs from the current one.
     */
    public final void loadPreferences(SharedPreferences preferences) {
        final CaptureMode newCaptureMode = CaptureMode.valueOf(preferences.getString("pref_capture_mode", CaptureMode.SINGLE_PHOTO.name()));
        if (captureMode != newCaptureMode) {
            captureMode = newCaptureMode;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final int newPictureCount = preferences.getInt("pref_picture_count", 5);
        if (pictureCount != newPictureCount) {
            pictureCount = newPictureCount;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final FocusMode newFocusMode = FocusMode.valueOf(preferences.getString("pref_focus_mode", FocusMode.NONE.name()));
        if (focusMode != newFocusMode) {
            focusMode = newFocusMode;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final FocusBehaviour newFocusBehaviour = FocusBehaviour.valueOf(preferences.getString("pref_focus_behaviour", FocusBehaviour.FIRST_PICTURE.name()));
        if (focusBehaviour != newFocusBehaviour) {
            focusBehaviour = newFocusBehaviour;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final FlashMode newFlashMode = FlashMode.valueOf(preferences.getString("pref_flash", FlashMode.NOFLASH.name()));
        if (flashMode != newFlashMode) {
            flashMode = newFlashMode;
            if (listener != null) listener.onSettingsChanged(this);
        }

        // 拍摄画面尺寸
        final String captureSize = preferences.getString("pref_capture_size", "0x0");
        // "1920x1080" splits into 1920 and 1080; a string without an x leaves one part and fails
        // on sizeParts[1].
        final String[] sizeParts = captureSize.split("x");
        int width = Integer.parseInt(sizeParts[0]);
        int height = Integer.parseInt(sizeParts[1]);

        // If either dimension is 0, the last entry of the host's picture sizes is used; a null
        // list leaves the capture size unchanged, and an empty one would fail on get(-1).
        if (width != 0 && height != 0) {
            setCaptureSize(width, height);
        } else {
            // 未指定尺寸时使用列表最后一项
            final List<PreviewSize> sizes = this.host.getPictureSizes();
            if (sizes != null) {
                PreviewSize largest = sizes.get(sizes.size() - 1);
                setCaptureSize(largest.width, largest.height);

                preferences.edit().putString("pref_capture_size", largest.width + "x" + largest.height).apply();
            }
        }

        boolean sizeFromPrefs = false;
        // 查找预览尺寸
        if (captureMode == CaptureMode.PREVIEW_SEQUENCE || captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
            // Only the two preview-sequence modes read a stored preview size; a 0x0 value falls
            // through to the host list below.
            String previewSizeString = preferences.getString("pref_preview_size_preview_mode", "0x0");
            String[] parts = previewSizeString.split("x");
            width = Integer.parseInt(parts[0]);
            height = Integer.parseInt(parts[1]);

            if (width != 0 && height != 0) {
                setPreviewSize(width, height);
                sizeFromPrefs = true;
            }
        }

        // Outside those modes, or with no stored size, the last preview size from the host is used
        // and saved under pref_preview_size.
        if (!sizeFromPrefs) {
            final List<PreviewSize> sizes = this.host.getPreviewSizes();
            if (sizes != null) {
                // 使用列表最后一项,并更新首选项
                final PreviewSize largestSize = sizes.get(sizes.size() - 1);
                setPreviewSize(largestSize.width, largestSize.height);

                final SharedPreferences.Editor edit = preferences.edit();
                edit.putString("pref_preview_size", largestSize.width + "x" + largestSize.height);
                // Outside the preview-sequence modes, width and height still hold the parsed
                // capture size, so the preview-mode key is then written only when the stored
                // capture size was 0x0.
                if (width == 0 && height == 0) {
                    // also update the preview sequence preview size
                    edit.putString("pref_preview_size_preview_mode", largestSize.width + "x" + largestSize.height);
                }
                edit.apply();
            }
        }

        final BurstMode newBurstMode = BurstMode.valueOf(preferences.getString("pref_burst_mode", BurstMode.COUNT_UP.name()));
        if (burstMode != newBurstMode) {
            burstMode = newBurstMode;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final long newInterval = preferences.getLong("pref_interval", 0L);
        if (interval != newInterval) {
            interval = newInterval;
            if (listener != null) listener.onSettingsChanged(this);
        }

        final int newExposureCompensation = preferences.getInt("pref_exposure_compensation", 0);
        if (exposureCompensation != newExposureCompensation) {
            exposureCompensation = newExposureCompensation;
            if (listener != null) listener.onSettingsChanged(this);
        }

        // 首选项格式
        previewFormat = PreviewFormat.valueOf(preferences.getString("pref_preview_format", PreviewFormat.NV21.name()));

        // jpegQuality is 0 during the constructor's load, so that load sets 95 and copies it to
        // the picture saver; later loads find 95 and skip this. previewFormat above is set without
        // notifying the listener.
        if (jpegQuality != 95) {
            jpegQuality = 95;

            if (host.pictureSaver != null) host.pictureSaver.jpegQuality = 95;

            if (listener != null) listener.onSettingsChanged(this);
        }
    }

    public final void setMeteringLocked(boolean value) {
        if (meteringLocked != value) {
            meteringLocked = value;
            if (listener != null) listener.onSettingsChanged(this);
        }
    }

    /**
     * Centres the square on the view while keeping its size; e.g. a 94x94 rect in a 1080x1920 view
     * becomes (493, 913, 587, 1007). Does nothing while the view size is null or zero.
     */
    public final void updateFocusRect() {
        if (viewSize == null || viewSize.width == 0 || viewSize.height == 0) {
            return;
        }

        focusRect.set((int) (viewSize.width * 0.5f - focusRect.width() * 0.5f),
                (int) (viewSize.height * 0.5f - focusRect.height() * 0.5f),
                (int) (viewSize.width * 0.5f + focusRect.width() * 0.5f),
                (int) (viewSize.height * 0.5f + focusRect.height() * 0.5f));
    }

    public final List<PreviewSize> getSupportedSizes() {
        sizeListDirty = false;
        return sizeList;
    }

    /**
     * SINGLE_PHOTO always counts down; other modes use the stored burst mode.
     */
    public final BurstMode getEffectiveBurstMode() {
        if (captureMode == CaptureMode.SINGLE_PHOTO) {
            return BurstMode.COUNT_DOWN;
        } else {
            return burstMode;
        }
    }

    @Override
    public final String toString() {
        final StringBuilder b = new StringBuilder();
        b.append(captureMode).append("/");
        b.append(focusMode).append("/");
        b.append(flashMode).append("/");
        b.append(pictureCount).append("/");
        b.append(focusBehaviour).append("/");
        b.append(focusRect).append("/");
        b.append(meteringLocked);
        return b.toString();
    }
}
