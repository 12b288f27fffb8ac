/*
 * Base camera fragment that holds what its subclasses and the capture callbacks share: the
 * listener, CameraSettings, the picture saver, the sound pool, the face detector with its
 * five-slot face array, a state and a shot count. onCreate builds the sound pool and picture saver
 * and installs the no-op listener. onActivityCreated then builds CameraSettings, whose load calls
 * the subclass's getPictureSizes and getPreviewSizes, and loads the shutter sound into the pool,
 * so onCreate must run first. setState and setShotCount call the listener only when the value
 * actually changes. Subclasses answer camera queries such as sizes, formats, zoom and exposure
 * range.
 */
package com.talnoto.recamera;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.SoundPool;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.Comparator;
import java.util.List;

/**
 * 拍照界面
 */

public abstract class AbstractCameraFragment extends Fragment {

    protected PictureSaver pictureSaver;
    protected FaceDetector faceDetector;
    /**
     * Fixed at five slots; PreviewFrameHandler creates its FaceDetector with a maximum of five
     * faces to match.
     */
    protected final FaceDetector.Face[] faces = new FaceDetector.Face[5];
    /**
     * Holds a SizeComparator, which orders sizes by area, smallest first.
     */
    protected final Comparator sizeComparator;
    protected SoundPool soundPool;
    protected SharedPreferences preferences;

    protected CameraCallback listener;
    protected PreviewSize previewSize;

    protected CameraSettings settings;

    /**
     * 0 is the value set by onCreate, onPause, and PreviewFrameHandler when a sequence stops;
     * setState is the path that reports changes.
     */
    int state;
    int shotCount;

    public AbstractCameraFragment() {
        sizeComparator = new SizeComparator(this);
        noOpListener = new NoOpListener(this);
    }

    private final CameraCallback noOpListener;

    /**
     * Limits value to 0..max, testing the upper bound first: with max 900, 950 gives 900 and -20
     * gives 0.
     */
    private static int clampIndex(int value, int max) {
        return value > max ? max : (value < 0 ? 0 : value);
    }

    /**
     * Builds a square of side size*zoom centred on (x, y), shifted back inside a width-by-height
     * area. Example: x=100, y=50, size=40, zoom=1.5 in 1080x1920 gives side 60, left 70 and top
     * 20, so Rect(70, 20, 130, 80); with x=10 the left edge would be -20 and is clamped to 0.
     */
    protected static Rect computeFocusRect(float x, float y, float size, float zoom, int width, int height) {
        final int finalSize = (int) (size * zoom);
        final int left = clampIndex((int) x - finalSize / 2, width - finalSize);
        final int top = clampIndex((int) y - finalSize / 2, height - finalSize);
        return new Rect(left, top, left + finalSize, finalSize + top);
    }

    /**
     * 设置拍照监听器
     */
    public final AbstractCameraFragment setListener(CameraCallback listener) {
        // Null is replaced by the no-op listener. startCapture calls the listener without a null
        // check and relies on this.
        this.listener = listener == null ? noOpListener : listener;
        return this;
    }

    /**
     * Only returns this here; prepareCapture calls it with the format it picks.
     */
    public AbstractCameraFragment setPreviewFormat(PreviewFormat format) {
        return this;
    }

    /**
     * 设置拍照设置监听器
     *
     * @param listener 监听器
     * @return CameraFragment
     */
    public final AbstractCameraFragment setSettingsListener(SettingsListener listener) {
        // settings exists only after onActivityCreated, so a listener passed before then is
        // dropped.
        if (settings != null) {
            settings.listener = listener;
        }
        return this;
    }

    /**
     * 准备照相
     *
     * @param isUnlock 是否解锁
     * @return CameraFragment
     */
    public AbstractCameraFragment prepareCapture(boolean isUnlock) {
        // With isUnlock set and a capture running, nothing is changed.
        if (isUnlock && isCapturing()) {
            return this;
        }

        // JPEG is preferred over RGB_565; when neither is supported, the format is left as it is.
        if (supportsFormat(PreviewFormat.JPEG)) {
            setPreviewFormat(PreviewFormat.JPEG);
        } else if (supportsFormat(PreviewFormat.RGB_565)) {
            setPreviewFormat(PreviewFormat.RGB_565);
        }

        if (listener != null) listener.onBufferAgeChanged(0);

        return this;
    }

    /**
     * Sets the zoom step; steps outside 0..max zoom are ignored.
     */
    public abstract void setZoom(int zoom);

    public abstract boolean setFocusMode(FocusMode newMode);

    public abstract boolean setFlashMode(FlashMode newMode);

    /**
     * 获取图片尺寸
     */
    public abstract List<PreviewSize> getPictureSizes();

    public abstract int getZoom();

    public final void setState(int state) {
        if (state != this.state) {
            this.state = state;
            if (listener != null) listener.onStateChanged(state);
        }
    }

    public abstract boolean supportsFormat(PreviewFormat format);

    public abstract List<PreviewSize> getPreviewSizes();

    /**
     * Reports the new count through onShotCountChanged, and only when it changes.
     */
    protected final void setShotCount(int shotCount) {
        if (this.shotCount != shotCount) {
            this.shotCount = shotCount;
            if (listener != null) listener.onShotCountChanged(shotCount);
        }
    }

    public abstract android.support.v4.util.Pair getExposureRange();

    public abstract void cancelAutoFocus();

    public abstract boolean isCapturing();

    public AbstractCameraFragment startCapture() {
        listener.onCaptureFinished();
        return this;
    }

    public abstract boolean isPreviewing();

    public AbstractCameraFragment reset() {
        return this;
    }

    public abstract boolean hasZoom();

    public final PictureSaver getPictureSaver() {
        return pictureSaver;
    }

    public final CameraCallback getListener() {
        return listener;
    }

    public final CameraSettings getSettings() {
        return settings;
    }

    /**
     * Activity已创建时调用
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        settings = new CameraSettings(this, getActivity(), preferences);
        settings.shutterSoundId = soundPool.load(getActivity(), R.raw.shutter03, 0);
    }

    /**
     * 被创建
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        pictureSaver = new PictureSaver();

        setListener(noOpListener);
        setState(0);
    }

    /**
     * 暂停活动
     */
    @Override
    public void onPause() {
        super.onPause();
        setState(0);
    }

    /**
     * 恢复照相状态
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * view已创建时调用
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

}
