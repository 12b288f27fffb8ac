package com.talnoto.recamera;

/**
 * Re-enters startCapture after the repeat interval to take the next sequence shot.
 */
final class DelayedCaptureRunnable implements Runnable {
  final PictureCallback owner;
  DelayedCaptureRunnable(PictureCallback owner) {
    super();
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.owner.startCapture();
  }
}
