/*
 * Runs the device's first camera inside a fragment: onResume opens it, caches its supported modes,
 * formats and zoom limit, sets the display orientation and adds a fresh preview view, and onPause
 * undoes all of that and releases the camera. prepareCapture turns the current settings into one
 * set of camera parameters. startCapture and capture then trigger shots, either through
 * takePicture with the JPEG callback or through one-shot preview frames. The camera, the state
 * value (1 capturing, 0 previewing), bufferedSequence, photoBuffer and pictureFormat are shared
 * with the picture and preview callbacks, which read them when each shot arrives.
 */
package com.talnoto.recamera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class CameraFragment extends AbstractCameraFragment {
  /**
   * Capability lists read from the open camera in onResume. setFocusMode, setFlashMode and
   * supportsFormat look modes up in them.
   */
  private List focusModes;
  private List flashModes;
  private List previewFormats;
  /**
   * Filled on the first getPictureSizes or getPreviewSizes call while a camera is open, then
   * reused. Nothing in this class clears them.
   */
  private List pictureSizes;
  private List previewSizes;
  /**
   * Cached by getExposureRange on first use while a camera is open.
   */
  private android.support.v4.util.Pair exposureRange;
  /**
   * Highest zoom step, or 0 when zoom is unsupported. It is read in onResume and read again
   * whenever prepareCapture changes the preview size. setZoom and hasZoom depend on it.
   */
  private int maxZoom;

  /**
   * Holds the camera's default preview fps range, read in onResume. prepareCapture writes it back
   * unless a preview sequence mode replaces it.
   */
  private final int[] fpsRange = new int[2];
  private Comparator cameraSizeComparator = new PreviewSizeComparator(this);
  /**
   * Passed to PictureBuffer as its storage type and buffer mode whenever a buffered mode is
   * configured.
   */
  public static final int STORAGE_TYPE = StorageType.DIRECT;
  public static final int BUFFER_MODE = BufferMode.SINGLE_BUFFER;

  /**
   * Both callbacks keep a reference to this fragment and read its settings, buffer and state when
   * a shot arrives.
   */
  final AbstractPictureCallback jpegCallback = new PictureCallback(this);
  final AbstractPreviewCallback previewCallback = new PreviewFrameHandler(this);
  private final Camera.ShutterCallback shutterCallback = new ShutterSoundCallback(this);
  private final Camera.AutoFocusCallback autoFocusCallback = new AutoFocusListener(this);

  /**
   * Used to display the camera image to the user
   */
  private CameraPreview previewView;

  /**
   * Null while paused or when no camera could be opened. Every camera method here checks it first.
   */
  Camera camera;
  /**
   * Set to 0 on open and to -1 after release in onPause.
   */
  int cameraId;
  /**
   * ImageFormat code chosen from settings.previewFormat in prepareCapture, or 0 for an unmapped
   * format.
   */
  int previewFormatCode;
  int pictureFormat;
  boolean meteringSupported;
  boolean faceDetectionSupported;
  /**
   * Set by prepareCapture for the buffered modes. PictureCallback uses it to choose between the
   * frame buffer and a direct save.
   */
  boolean bufferedSequence;
  /**
   * Created on the first buffered configuration and reconfigured after that. Its buffers are
   * shrunk whenever a non-buffered mode is set.
   */
  PictureBuffer photoBuffer;

  private FrameLayout previewContainer;

  /**
   * Time of the last low-memory toast, in milliseconds. PictureCallback uses it to limit that
   * toast to once every two minutes.
   */
  long lastLowMemoryToastTime;

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private static List toCameraAreas(List list) {
    // Null input gives null output. Otherwise each FocusArea keeps its rectangle and weight in a
    // new Camera.Area.
    ArrayList areas = null;
    if (list == null) {
      areas = null;
    } else {
      areas = new ArrayList(list.size());
      for (FocusArea f : (List<FocusArea>) list) {
        areas.add(new Camera.Area(f.area, f.weight));
      }
    }

    return areas;
  }

  private static boolean hasFlashFeature(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
  }

  /**
   * Modes with no camera constant, such as NONE and the face modes, map to an empty string.
   */
  public static String focusModeToString(FocusMode mode) {
    String result = "";
    switch (mode) {
      case AUTO:
        result = Camera.Parameters.FOCUS_MODE_AUTO;
        break;
      case EDOF:
        result = Camera.Parameters.FOCUS_MODE_EDOF;
        break;
      case CONTINUOUS_PICTURE:
        result = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        break;
      case CONTINUOUS_VIDEO:
        result = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
        break;
      case FIXED:
        result = Camera.Parameters.FOCUS_MODE_FIXED;
        break;
      case INFINITY:
        result = Camera.Parameters.FOCUS_MODE_INFINITY;
        break;
      case MACRO:
        result = Camera.Parameters.FOCUS_MODE_MACRO;
        break;
      default:
        result = "";
        break;
    }
    return result;
  }


  public static CameraFragment newInstance() {
    return new CameraFragment();
  }

  /**
   * Starts a capture, either from the preview frames or by taking a picture, depending on the
   * capture mode.
   */
  final AbstractCameraFragment capture() {
    // With no open camera nothing is started, but the fragment is still returned for chaining.
    if (camera != null) {
      setState(1);

      // Preview modes take their shot from the next preview frame. The buffered variant also marks
      // the sequence so the preview callback keeps requesting frames.
      if (settings.captureMode == CaptureMode.PREVIEW_SEQUENCE) {
        camera.setOneShotPreviewCallback(previewCallback);
      } else if (settings.captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
        camera.setOneShotPreviewCallback(previewCallback);
        previewCallback.startSequence();
      } else {
        // Only the JPEG callback is passed; the raw picture callback is null.
        camera.takePicture(shutterCallback, null, jpegCallback);
      }
    }

    return this;
  }

  /**
   * Saves the format for future captures while a camera is open.
   *
   * @param format The new format to be saved for the future captures
   */
  @Override
  public final AbstractCameraFragment setPreviewFormat(PreviewFormat format) {
    AbstractCameraFragment result = this;
    // The format is stored and applied only while a camera is open. Otherwise the call is ignored.
    if (camera != null) {
      preferences.edit().putString("pref_preview_format", format.name()).apply();
      result = super.setPreviewFormat(format);
    }

    return result;
  }

  /**
   * Applies the current settings to the camera parameters.
   *
   * @param force If true, nothing is applied while a capture is running.
   */
  @Override
  public final AbstractCameraFragment prepareCapture(boolean force) {
    super.prepareCapture(force);
    // Proceeds unless force is true and a capture is running, so a forced call never changes
    // parameters mid-capture.
    if (camera != null && (!force || !isCapturing())) {
      Camera.Parameters parameters = camera.getParameters();

      // picture size
      Camera.Size picSize = parameters.getPictureSize();
      Camera.Size prevSize = parameters.getPreviewSize();

      PreviewSize picTarget = settings.captureSize;
      PreviewSize prevTarget = settings.previewSize;

      if (picSize.width != picTarget.width || picSize.height != picTarget.height) {
        parameters.setPictureSize(picTarget.width, picTarget.height);
      }

      // A new preview size needs the container resized to the new aspect ratio and the preview
      // restarted.
      if (prevSize.width != prevTarget.width || prevSize.height != prevTarget.height) {
        ViewGroup.LayoutParams layoutParams = previewContainer.getLayoutParams();
        int currentHeight = layoutParams.height;

        final WindowManager window = getActivity().getWindowManager();
        Display display = window.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // A negative height is a layout constant such as MATCH_PARENT, so the screen height is
        // used in its place.
        if (currentHeight < 0) {
          currentHeight = metrics.heightPixels;
        }
        // Example: height 1080 with a 640x480 preview gives 1080*640/480 = 1440 pixels wide, then
        // capped at the screen width.
        layoutParams.width = currentHeight * prevTarget.width / prevTarget.height;
        layoutParams.width = Math.min(layoutParams.width, metrics.widthPixels);
        previewContainer.setLayoutParams(layoutParams);

        // The preview is stopped before its size is set and restarted after. The remaining
        // parameter changes are committed later with a second setParameters.
        camera.stopPreview();
        parameters.setPreviewSize(prevTarget.width, prevTarget.height);
        maxZoom = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
        camera.setParameters(parameters);
        camera.startPreview();
      }

      // Kept for direct saves in PictureCallback, which pass it along with the capture size.
      pictureFormat = parameters.getPictureFormat();
      int fmt;
      switch (settings.previewFormat) {
        case YV12:
          fmt = ImageFormat.YV12;
          break;
        case NV21:
          fmt = ImageFormat.NV21;
          break;
        case RGB_565:
          fmt = ImageFormat.RGB_565;
          break;
        case JPEG:
          fmt = ImageFormat.JPEG;
          break;
        default:
          fmt = 0;
          break;
      }
      this.previewFormatCode = fmt;
      parameters.setPreviewFormat(previewFormatCode);

      // Resetting the shot count makes the FIRST_PICTURE focus behaviour focus again on the next
      // capture.
      setShotCount(0);

      // Face detection and focus
      settings.setMeteringLocked(false);
      switch (settings.focusMode) {
        case NONE:
          break;
        default:
          // setFocusMode only reports support. The camera mode is set here, and only when it is
          // supported.
          if (setFocusMode(settings.focusMode)) {
            parameters.setFocusMode(focusModeToString(settings.focusMode));
          }

          // metering
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (settings.takeFocusRect() != null && meteringSupported) {
              List<Camera.Area> areas = new ArrayList<>(1);
              // 1000 is the largest weight Camera.Area accepts.
              areas.add(new Camera.Area(settings.takeFocusRect(), 1000));
              parameters.setMeteringAreas(areas);
            }
          }
          break;
        case AUTO_FACE:
        case AUTO_FACE_MEAN:
          settings.setMeteringLocked(true);
          break;
      }

      parameters.setExposureCompensation(settings.exposureCompensation);
      parameters.setJpegQuality(settings.jpegQuality);

      // Drops any frame request still pending from an earlier configuration.
      camera.setOneShotPreviewCallback(null);
      this.previewCallback.setInterval(settings.interval);
      this.jpegCallback.setInterval(settings.interval);

      // Finds the highest fps value across all supported ranges. Example: ranges [15000,30000] and
      // [30000,30000] give 30000. Only the preview sequence modes use it, as a fixed min and max.
      List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
      int biggest = Math.max(ranges.get(0)[0], ranges.get(0)[1]);
      for (int[] range : ranges) {
        biggest = Math.max(biggest, Math.max(range[0], range[1]));
      }
      // Restores the default range read in onResume. The preview sequence cases below override it.
      parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

      final String flashMode;
      switch (settings.flashMode) {
        case AUTO:
          flashMode = Camera.Parameters.FLASH_MODE_AUTO;
          break;
        case FLASH:
          flashMode = Camera.Parameters.FLASH_MODE_ON;
          break;
        case NOFLASH:
          flashMode = Camera.Parameters.FLASH_MODE_OFF;
          break;
        default:
          flashMode = "";
          break;
      }
      parameters.setFlashMode(flashMode);

      // PHOTO_SEQUENCE has no case of its own and lands in the default, so it is not buffered.
      switch (settings.captureMode) {
        case SINGLE_PHOTO:
        default:
          this.bufferedSequence = false;
          break;
        case PREVIEW_SEQUENCE:
          this.bufferedSequence = false;
          parameters.setPreviewFpsRange(biggest, biggest);
          // Preview sequences take frames without flash, overriding the flash mode chosen above.
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          break;
        case PHOTO_SEQUENCE_BUFFERED:
          this.bufferedSequence = true;
          if (photoBuffer == null) {
            // A photo buffer is sized for the capture size and the camera's picture format.
            photoBuffer = new PictureBuffer(getActivity(), STORAGE_TYPE, BUFFER_MODE, picTarget.width, picTarget.height, parameters.getPictureFormat());
          } else {
            photoBuffer.reconfigure(picTarget.width, picTarget.height, parameters.getPictureFormat());
          }
          break;
        case PREVIEW_SEQUENCE_BUFFERED:
          this.bufferedSequence = true;
          if (photoBuffer == null) {
            // A preview buffer is sized for the preview size and preview format instead.
            photoBuffer = new PictureBuffer(getActivity(), STORAGE_TYPE, BUFFER_MODE, prevTarget.width, prevTarget.height, parameters.getPreviewFormat());
          } else {
            photoBuffer.reconfigure(prevTarget.width, prevTarget.height, parameters.getPreviewFormat());
          }
          parameters.setPreviewFpsRange(biggest, biggest);
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          // The sequence flag is cleared before this frame is requested. capture() or
          // startCapture() sets it again when a capture starts.
          previewCallback.stopSequence();
          camera.setOneShotPreviewCallback(previewCallback);
          break;
      }

      // Leaving a buffered mode lets the buffer give back its memory.
      if (!bufferedSequence && photoBuffer != null) {
        photoBuffer.shrinkBuffers();
      }

      // One call commits every change gathered above.
      camera.setParameters(parameters);
    }
    return this;
  }

  @Override
  public final void setZoom(int zoom) {
    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      // Out-of-range steps, or any step when zoom is unsupported, are ignored without error.
      if (params.isZoomSupported() && zoom <= maxZoom && zoom >= 0) {
        params.setZoom(zoom);
        camera.setParameters(params);
      }
    }
  }

  @Override
  public final boolean setFocusMode(FocusMode focus) {
    boolean result = false;
    switch (focus) {
      case NONE:
        result = true;
        break;
      case AUTO_FACE:
      case AUTO_FACE_MEAN:
      default:
        result = false;
        break;
      case AUTO:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
        break;
      case EDOF:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF);
        break;
      case CONTINUOUS_PICTURE:
        result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        break;
      case CONTINUOUS_VIDEO:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        break;
      case FIXED:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED);
        break;
      case INFINITY:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY);
        break;
      case MACRO:
        result = focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO);
        break;
    }
    return result;
  }

  @Override
  public final boolean setFlashMode(FlashMode flash) {
    boolean result = false;
    if (flashModes != null) {
      switch (flash) {
        case AUTO:
          result = flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO) || hasFlashFeature(getActivity());
          break;
        case FLASH:
          result = flashModes.contains(Camera.Parameters.FLASH_MODE_ON) || hasFlashFeature(getActivity());
          break;
        case NOFLASH:
          result = flashModes.contains(Camera.Parameters.FLASH_MODE_OFF) || hasFlashFeature(getActivity());
          break;
        default:
          break;
      }
    }

    return result;
  }

  @Override
  public final List getPictureSizes() {
    if (camera != null && pictureSizes == null) {
      List<Camera.Size> supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
      if (supportedPictureSizes != null) {
        pictureSizes = new ArrayList<PreviewSize>(supportedPictureSizes.size());
        for (Camera.Size size : supportedPictureSizes) {
          pictureSizes.add(new PreviewSize(this, size.width, size.height));
        }
        Collections.sort(pictureSizes, sizeComparator);
      }
    }
    return pictureSizes;
  }

  @Override
  public final boolean supportsFormat(PreviewFormat format) {
    boolean result = false;
    switch (format) {
      case YV12:
        result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
        break;
      case NV21:
        result = true;
        break;
      case JPEG:
        // The int is boxed to an Integer to match the list's elements.
        result = previewFormats.contains(ImageFormat.JPEG);
        break;
      case RGB_565:
        result = previewFormats.contains(ImageFormat.RGB_565);
      default:
        break;
    }
    return result;
  }

  @Override
  public final List getPreviewSizes() {
    if (camera != null && previewSizes == null) {
      List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
      if (sizes != null) {
        previewSizes = new ArrayList<PreviewSize>(sizes.size());
        for (Camera.Size size : sizes) {
          previewSizes.add(new PreviewSize(this, size.width, size.height));
        }
        Collections.sort(previewSizes, sizeComparator);
      }
    }
    return previewSizes;
  }

  @Override
  public final android.support.v4.util.Pair getExposureRange() {
    if (exposureRange == null && camera != null) {
      Camera.Parameters params = camera.getParameters();
      exposureRange = new android.support.v4.util.Pair(params.getMinExposureCompensation(), params.getMaxExposureCompensation());
    }
    return exposureRange;
  }

  @Override
  public final int getZoom() {
    int result = 0;
    if (camera != null) {
      Camera.Parameters params = camera.getParameters();
      if (params.isZoomSupported()) {
        result = params.getZoom();
      }
    }
    return result;
  }

  /**
   * Cancels a running autofocus.
   */
  @Override
  public final void cancelAutoFocus() {
    if (camera != null) {
      camera.cancelAutoFocus();
    }
  }

  /**
   * Applies the focus and metering areas, then starts focusing or capturing.
   */
  @Override
  public final AbstractCameraFragment startCapture() {
    if (camera != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        Camera.Parameters parameters = null;
        // Focus areas are applied only when the focus rectangle has changed. Metering areas are
        // added to the same parameters, and setParameters runs once for both.
        if (settings.focusRectDirty) {
          parameters = camera.getParameters();
          Rect r = settings.takeFocusRect();
          List<Camera.Area> areas = new ArrayList<>(1);
          areas.add(new Camera.Area(r, 1000));
          parameters.setFocusAreas(areas);
        }

        if (settings.hasMeteringArea && meteringSupported) {
          if (parameters == null) {
            parameters = camera.getParameters();
          }
          parameters.setMeteringAreas(toCameraAreas(settings.getMeteringArea()));
        }

        if (parameters != null) {
          camera.setParameters(parameters);
        }

      }

      // Without AUTO focus the shot starts at once, using the same branches as capture().
      if (settings.focusMode != FocusMode.AUTO) {
        if (settings.captureMode == CaptureMode.PREVIEW_SEQUENCE) {
          setState(1);
          camera.setOneShotPreviewCallback(previewCallback);
        } else if (settings.captureMode == CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
          setState(1);
          camera.setOneShotPreviewCallback(previewCallback);
          previewCallback.startSequence();
        } else {
          setState(1);
          camera.takePicture(shutterCallback, null, jpegCallback);
        }
      } else {
        setState(1);

        // Request auto focus before the first or every capture, depending on the settings.
        if (settings.focusBehaviour == FocusBehaviour.FIRST_PICTURE && shotCount <= 0 ||
                settings.focusBehaviour == FocusBehaviour.EVERY_PICTURE) {
          camera.autoFocus(autoFocusCallback);
        } else {
          capture();
        }
      }
    }

    // Runs even when no camera is open.
    return super.startCapture();
  }

  @Override
  public final AbstractCameraFragment reset() {
    // Both callbacks stop repeating; the picture callback also drops the shots still waiting.
    super.reset();
    jpegCallback.stopSequence();
    previewCallback.stopSequence();
    setShotCount(0);
    return this;
  }

  @Override
  public final boolean isCapturing() {
    // State 1 means capturing and 0 means previewing. Both are set through setState here and in
    // PictureCallback.
    return state == 1;
  }

  @Override
  public final boolean isPreviewing() {
    return state == 0;
  }

  @Override
  public final boolean hasZoom() {
    return maxZoom > 0;
  }

  @Override
  public final void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public final void onAttach(Context context) {
    super.onAttach(context);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registers this fragment on the application object so other components can reach the camera.
    RecameraApplication app = (RecameraApplication) getActivity().getApplication();
    app.cameraFragment = this;

    // The control fragment is added only on first creation; after recreation the fragment manager
    // restores it.
    if (savedInstanceState == null) {
      CaptureFragment captureFragment = CaptureFragment.newInstance();
      getFragmentManager().beginTransaction().add(R.id.control, captureFragment).commit();
    }
  }

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_camera, container, false);
  }

  @Override
  public final void onPause() {
    super.onPause();

    // The preview view is detached before the camera is released, so its surface callbacks stop
    // using the camera.
    previewView.getHolder().removeCallback(previewView);
    previewView.setOnTouchListener(null);
    previewContainer.removeView(previewView);

    if (camera != null) {
      camera.stopPreview();
      camera.setPreviewCallback(null);
      // The camera is released so the hardware is free while paused. Clearing the fields makes
      // every later call a no-op until onResume.
      camera.release();
    }
    camera = null;
    cameraId = -1;
  }

  @Override
  public final void onResume() {
    super.onResume();

    // Open an instance of the first camera and retrieve its info.
    Activity activity = getActivity();

    // Camera.open() opens the first back-facing camera, or returns null when there is none.
    // cameraId is set to 0 either way.
    camera = Camera.open();
    cameraId = 0;

    if (camera != null) {
      Camera.Parameters parameters = camera.getParameters();
      // Both flags need API 14, where face counts and metering areas were added.
      faceDetectionSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.getMaxNumDetectedFaces() > 0;
      meteringSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && parameters.getMaxNumMeteringAreas() > 0;

      focusModes = parameters.getSupportedFocusModes();
      flashModes = parameters.getSupportedFlashModes();

      previewFormats = parameters.getSupportedPreviewFormats();
      parameters.getPreviewFpsRange(fpsRange);
      this.maxZoom = parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;

      // The listener is told only after capabilities are cached, so it can query them right away.
      if (listener != null) {
        listener.onCameraOpened();
      }
    }

    if (camera != null) {
      // do some basic configuration
      Camera.CameraInfo camInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(0, camInfo);

      int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
      int degrees = 0;
      switch (rotation) {
        case Surface.ROTATION_0:
          degrees = 0;
          break;
        case Surface.ROTATION_90:
          degrees = 90;
          break;
        case Surface.ROTATION_180:
          degrees = 180;
          break;
        case Surface.ROTATION_270:
          degrees = 270;
          break;
      }

      // Combines sensor orientation with screen rotation. Example: a back camera at 90 on a screen
      // at 0 gives 90. A front camera at 270 on a screen at 0 gives 270, then 360-270 = 90 to undo
      // the mirror.
      int result;
      if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
        result = (camInfo.orientation + degrees) % 360;
        result = (360 - result) % 360;
      } else {
        result = (camInfo.orientation - degrees + 360) % 360;
      }
      camera.setDisplayOrientation(result);
    }

    // A new preview view is created on every resume because onPause detaches the old one's holder
    // callback and removes it.
    previewView = new CameraPreview(getActivity(), this);
    previewView.setOnTouchListener(new PreviewTouchListener(this));

    previewContainer.addView(previewView);
  }

  @Override
  public final void onStart() {
    super.onStart();
  }

  @Override
  public final void onStop() {
    super.onStop();
  }

  @Override
  public final void onViewCreated(View view, Bundle savedInstanceState) {
    // The container must be found here, because onResume and prepareCapture add the preview to it
    // and resize it.
    previewContainer = (FrameLayout) view.findViewById(R.id.camera_preview);
  }

}
