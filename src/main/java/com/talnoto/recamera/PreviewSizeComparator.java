/*
 * Orders camera sizes by pixel area, smallest first.
 */
package com.talnoto.recamera;

import android.hardware.Camera;

import java.util.Comparator;

final class PreviewSizeComparator implements Comparator<Camera.Size> {
  final CameraFragment owner;
  PreviewSizeComparator(CameraFragment owner) {
    super();
    this.owner = owner;
  }
  @Override
  public final int compare(Camera.Size lhs, Camera.Size rhs) {
    // Example: 640x480 (307200) sorts before 1280x720 (921600).
    return lhs.width * lhs.height - rhs.width * rhs.height;
  }
}
