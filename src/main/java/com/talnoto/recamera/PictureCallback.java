/*
 * Handles each JPEG the camera returns in the photo modes. It first checks that the repeat
 * interval has passed, then that there is enough free memory. Each kept frame goes into the
 * fragment's shared buffer, where a background task saves it, or straight to the picture saver.
 * The callback then restarts the preview and updates the shot count. While repeating, it schedules
 * the next startCapture on the main thread; otherwise it returns the fragment to the preview
 * state.
 */
package com.talnoto.recamera;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A camera callback that receives the JPEG picture.
 */
final class PictureCallback extends AbstractPictureCallback {
  final CameraFragment owner;
  private boolean repeating;
  /**
   * Zero means no shot has been kept yet, so the first shot is never held back by the interval.
   */
  private long lastCaptureTime;
  /**
   * Milliseconds between kept shots. Zero turns off both the holdback and the delay before the
   * next shot.
   */
  private long minRepeatInterval = 0;
  /**
   * Posts the next and the retried shots; stopSequence drops those still waiting.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  PictureCallback(CameraFragment owner) {
    super(owner);
    this.owner = owner;
  }

  @Override
  public final void startSequence() {
    repeating = true;
  }

  @Override
  public final void setInterval(long interval) {
    this.minRepeatInterval = interval;
  }

  @Override
  public final void stopSequence() {
    repeating = false;
    mainHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public final void onPictureTaken(byte[] data, Camera camera) {
    CaptureMode mode = owner.settings.captureMode;
    switch (mode) {
      case SINGLE_PHOTO:
      case PHOTO_SEQUENCE:
      case PHOTO_SEQUENCE_BUFFERED:
        long now = System.currentTimeMillis();
        boolean go = true;

        // Example: last shot at 1000 ms, now 1300 ms, interval 500 ms gives a retry after 200 ms.
        // The frame is dropped and the preview restarted.
        if (lastCaptureTime != 0 && minRepeatInterval > 0 && now - lastCaptureTime < minRepeatInterval) {
          // too early, try again!
          camera.startPreview();
          mainHandler.postDelayed(new RetryCaptureRunnable(this), minRepeatInterval - (now - lastCaptureTime));
          break;
        }

        float memDanger = 0.80f;
        // Example: with a 256 MB maximum, the check starts once 204.8 MB is allocated. The shot is
        // dropped if less than 51.2 MB of that is free.
        if (Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory() * memDanger) {
          float memSafe = 0.8f;
          long reserved = Runtime.getRuntime().maxMemory() - (long) (Runtime.getRuntime().maxMemory() * (double) memSafe);
          if (Runtime.getRuntime().freeMemory() < reserved) {
            go = false;
            if (owner.lastLowMemoryToastTime == 0 || now - owner.lastLowMemoryToastTime >= 120000) {
              owner.lastLowMemoryToastTime = now;
              Toast.makeText(owner.getActivity(), owner.getString(R.string.not_enough_mem), Toast.LENGTH_LONG).show();
            }
            if (owner.listener != null) {
              owner.listener.onLowMemoryChanged(true);
            }
            camera.startPreview();
            owner.setState(0);
            // The frame is released, and the fragment goes back to previewing without counting a
            // shot.
            data = null;
          } else {
            if (owner.listener != null) {
              owner.listener.onLowMemoryChanged(false);
            }
          }
        }

        if (go) {
          lastCaptureTime = now;
          if (owner.bufferedSequence) {
            PictureBuffer buffer = owner.photoBuffer;
            long timeStamp = System.currentTimeMillis();
            buffer.lock.lock();
            try {
              buffer.addFrame(data, timeStamp);
              buffer.notEmpty.signal();
            } finally {
              buffer.lock.unlock();
            }
            // start a new background save unless one is already running without delay. It saves
            // every frame (no maximum) and waits for the next on its own thread, so that the
            // serial executor stays free for the other saves.
            PictureSaver saver = owner.pictureSaver;
            // A new save task starts when none exists or the timestamp is nonzero. An old task is
            // cancelled without interrupting it.
            if (saver.bufferedTask == null || saver.timestamp != 0L) {
              if (saver.bufferedTask != null) {
                saver.bufferedTask.cancel(false);
              }
              saver.bufferedTask = new BufferedSaveTask(saver, owner.getActivity(), owner.photoBuffer);
              saver.bufferedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.MAX_VALUE);
              saver.timestamp = 0L;
            }
          } else {
            PreviewSize size = owner.settings.captureSize;
            // Direct saves use the capture size and the picture format recorded in prepareCapture.
            owner.pictureSaver.saveAsync(owner.getActivity(), data, data.length, size.width, size.height, owner.pictureFormat, System.currentTimeMillis());
          }

          camera.startPreview();
          if (owner.listener != null) {
            owner.listener.onCaptureFinished();
          }
          owner.setShotCount(owner.shotCount + 1);
          // While repeating, startCapture starts the next shot: after minRepeatInterval if set,
          // otherwise at once.
          if (repeating) {
            if (minRepeatInterval > 0) {
              mainHandler.postDelayed(new DelayedCaptureRunnable(this), minRepeatInterval);
            } else {
              owner.startCapture();
            }
          } else {
            // After a single shot the count resets and the fragment returns to previewing.
            owner.setShotCount(0);
            owner.setState(0);
          }
        }
        break;
      default:
        // In the preview modes frames come from the preview callback, so here the preview is only
        // restarted.
        camera.startPreview();
        break;
    }
  }
}
