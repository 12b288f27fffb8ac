package com.talnoto.recamera;

/**
 * Re-enters startCapture, which reapplies areas and starts the throttled capture again.
 */
final class RetryCaptureRunnable implements Runnable {
  final PictureCallback owner;
  RetryCaptureRunnable(PictureCallback owner) {
    super();
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.owner.startCapture();
  }
}
