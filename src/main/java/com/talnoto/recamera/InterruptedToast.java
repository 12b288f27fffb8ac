/*
 * Shows on the main thread a long toast with the localized interruption text and the message of
 * the exception that stopped the buffered save loop.
 */
package com.talnoto.recamera;

import android.widget.Toast;

final class InterruptedToast implements Runnable {
	final BufferedSaveTask task;
    final InterruptedException e;
    
    InterruptedToast(BufferedSaveTask task, InterruptedException e)
    {
    	this.task = task;
    	this.e = e;
    }

    @Override
	public final void run()
	{
        Toast.makeText(task.context, task.context.getString(R.string.picsaver_interrupted_exception) + ": " + e.getMessage(), Toast.LENGTH_LONG).show();
	}
}
