/*
 * Notifies when the screen rotation code changes, passing the new code first and then the previous
 * one.
 */
package com.talnoto.recamera;

interface OrientationCallback {
	boolean		onBackPressed();
	void		onRotationChanged(int current, int last);
}
