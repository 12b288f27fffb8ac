/*
 * Handles each preview frame delivered by the camera. When metering is locked and the fragment
 * lacks face detection support, it converts the frame to a bitmap, runs FaceDetector and stores
 * the face centres as metering areas. In the preview-sequence modes it then rate-limits by
 * interval and checks heap headroom. It saves the frame directly or through the photo buffer,
 * counts shots, and requests the next frame through host.startCapture while capturing.
 * startSequence and stopSequence toggle capturing and set idleSince, which bounds how far the
 * buffer is drained after a stop.
 */
package com.talnoto.recamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * 预览帧处理
 */
final class PreviewFrameHandler extends AbstractPreviewCallback {
    /**
     * 上次成功拍照时间
     */
    private long lastShotTime;

    /**
     * 上次开始空闲时间
     */
    private long idleSince;

    /**
     * True between startSequence and stopSequence; only then are unbuffered frames saved and the
     * next frame requested.
     */
    private boolean capturing;

    /**
     * Minimum gap in milliseconds between saved frames, compared with System.currentTimeMillis
     * differences; 0 lets every frame through.
     */
    private long interval = 0;

    PreviewFrameHandler(CameraFragment host) {
        super(host);
    }

    @Override
    public final void startSequence() {
        if (!capturing) {
            capturing = true;
            // Long.MAX_VALUE means no buffered frame counts as newer than the stop time, so
            // draining is not held back while capturing.
            idleSince = Long.MAX_VALUE;
        }
    }

    @Override
    public final void setInterval(long interval) {
        this.interval = interval;
    }

    @Override
    public final void stopSequence() {
        if (capturing) {
            capturing = false;
            // Frames stamped after this moment stay in the photo buffer when it is drained.
            idleSince = System.currentTimeMillis();
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if (host.settings.meteringLocked && !host.faceDetectionSupported) {
            if (host.previewSize == null || host.previewSize.width != host.settings.previewSize.width
                    || host.previewSize.height != host.settings.previewSize.height) {
                if (host.previewSize == null) {
                    host.previewSize = new PreviewSize(host, host.settings.previewSize.width, host.settings.previewSize.height);
                } else {
                    host.previewSize.width = host.settings.previewSize.width;
                    host.previewSize.height = host.settings.previewSize.height;
                }

                // FaceDetector is fixed to the width and height it was built with, so it is
                // rebuilt only when the size changes; 5 matches host.faces.
                host.faceDetector = new FaceDetector(host.previewSize.width, host.previewSize.height, 5);
            }

            final int width = host.previewSize.width;
            final int height = host.previewSize.height;

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // The frame is treated as NV21 of the settings preview size, turned into JPEG, and
            // decoded back into an RGB_565 bitmap for FaceDetector.
            final byte[] jpeg = host.pictureSaver.encodeNv21ToJpeg(data, width, height);
            final Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);

            int faceCount = host.faceDetector.findFaces(bmp, host.faces);
            if (faceCount > 0) {
                if (host.listener != null) {
                    final ArrayList<FocusArea> areas = new ArrayList<FocusArea>(faceCount);
                    for (int n = 0; n < faceCount; ++n) {
                        final PointF p = new PointF();
                        host.faces[n].getMidPoint(p);

                        // 映射到 -1000..1000 的相机坐标
                        int x = (int) ((p.x / (float) width) * 2000 - 1000);
                        // Example: a width of 640 and a midpoint x of 160 give 160/640*2000-1000 =
                        // -500; the frame centre maps to 0. y uses the height the same way.
                        int y = (int) ((p.y / (float) height) * 2000 - 1000);

                        areas.add(new FocusArea(host, new Rect(x - 1, y - 1, x + 1, y + 1)));
                    }

                    // The faces become the metering areas that the next capture applies, as with the
                    // camera's own detection: AUTO_FACE meters on the first face only.
                    host.settings.meteringArea = host.settings.focusMode == FocusMode.AUTO_FACE ? areas.subList(0, 1) : areas;
                    host.settings.hasMeteringArea = true;
                }
            }
        }

        // 获取当前时间
        final long now = System.currentTimeMillis();
        boolean success = true;

        if (host.settings.captureMode != CaptureMode.PREVIEW_SEQUENCE
                && host.settings.captureMode != CaptureMode.PREVIEW_SEQUENCE_BUFFERED) {
            return;
        }

        // Too soon after the last shot: this frame is skipped and the next one is requested.
        if (lastShotTime != 0 && now - lastShotTime < interval) {
            host.startCapture();
            return;
        }

        final float MEM_LIMIT = 0.80f;
        // Once the heap has grown to 80% of its maximum, the frame needs free memory of at least
        // the remaining 20%: with a 256 MB maximum, the check starts at 204.8 MB and requires
        // about 51.2 MB free.
        if (Runtime.getRuntime().totalMemory() >= Runtime.getRuntime().maxMemory() * MEM_LIMIT) {
            long minMemoryRequired = Runtime.getRuntime().maxMemory() - (long) (Runtime.getRuntime().maxMemory() * (double) MEM_LIMIT);

            if (Runtime.getRuntime().freeMemory() < minMemoryRequired) {
                success = false;

                // The toast shows at most once every two minutes (120000 ms); 0 means none has
                // been shown yet.
                if (host.lastLowMemoryToastTime == 0 || now - host.lastLowMemoryToastTime >= 2 * 60 * 1000) {
                    host.lastLowMemoryToastTime = now;
                    Toast.makeText(host.getActivity(), host.getString(R.string.not_enough_mem), Toast.LENGTH_LONG).show();
                }

                if (host.listener != null) host.listener.onLowMemoryChanged(true);
                stopSequence();
                host.setState(0);

                // The sequence is stopped, but one more frame is requested so this handler keeps
                // running.
                host.camera.setOneShotPreviewCallback(this);
            } else {
                if (host.listener != null) host.listener.onLowMemoryChanged(false);
            }
        }

        if (success) {
            lastShotTime = now;

            final PreviewSize size = host.settings.previewSize;

            if (host.bufferedSequence) {
                try {
                    // In buffered mode every frame goes into the buffer, captured or not; the loop
                    // below then saves frames from the read index until a stop condition.
                    host.photoBuffer.addFrame(data, now);

                    while (true) {
                        // if we end the sequence, then try to poll frames for the remaining period
                        final PictureBuffer buffer = host.photoBuffer;
                        long timestamp;
                        // Equal read and write indexes mean the buffer is empty, marked by
                        // timestamp -1.
                        if (buffer.readIndex == buffer.writeIndex) {
                            timestamp = -1;
                        } else {
                            timestamp = buffer.entries[buffer.readIndex].slot.timestamp;
                        }

                        if (host.listener != null) host.listener.onBufferAgeChanged(timestamp > 0 ? now - timestamp : 0);

                        // While capturing, idleSince is Long.MAX_VALUE, so the buffer drains until
                        // empty; after stopSequence, draining stops at the first frame taken after
                        // the stop.
                        if (timestamp == -1 || timestamp > idleSince) {
                            break;
                        }

                        final Frame frame = host.photoBuffer.pollFrame();
                        if (frame == null) {
                            // no frames left
                            break;
                        }

                        host.pictureSaver.saveAsync(host.getActivity(), frame.data, frame.length, size.width, size.height, host.previewFormatCode, frame.timestamp);
                        if (host.listener != null) host.listener.onCaptureFinished();
                        host.setShotCount(host.shotCount + 1);
                    }
                } catch (OutOfMemoryError e) {
                    if (host.lastLowMemoryToastTime == 0 || now - host.lastLowMemoryToastTime >= 2 * 60 * 1000) {
                        host.lastLowMemoryToastTime = now;
                        Toast.makeText(host.getActivity(), host.getString(R.string.not_enough_mem), Toast.LENGTH_LONG).show();
                    }

                    if (host.listener != null) host.listener.onLowMemoryChanged(true);
                }
            } else {
                // just hand over the one frame, but don't create a copy
                if (capturing) {
                    host.pictureSaver.saveAsync(host.getActivity(), data, data.length, size.width, size.height, host.previewFormatCode, now);
                    if (host.listener != null) host.listener.onCaptureFinished();
                    host.setShotCount(host.shotCount + 1);
                }

            }

            // While capturing, each handled frame optionally plays the shutter sound and asks for
            // the next frame through startCapture.
            if (capturing) {
                // play shutter sound
                if (host.preferences.getBoolean("pref_shutter_sound", false)) {
                    host.soundPool.play(host.settings.shutterSoundId, 1, 1, 0, 0, 1);
                }

                host.startCapture();
            } else {
                // sequence done
                host.setState(0);
                // Resetting lastShotTime lets the first frame of the next unbuffered sequence
                // through without waiting for interval.
                if (!host.bufferedSequence) lastShotTime = 0;
                else {
                    // directly request the next frame (for frames in buffer)
                    camera.setOneShotPreviewCallback(this);
                }
            }
        }
    }
}
