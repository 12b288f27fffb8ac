/*
 * Shows on the main thread a long toast with the localized save-error text and the message of an
 * IOException hit while a buffered frame was being written.
 */
package com.talnoto.recamera;

import android.widget.Toast;

import java.io.IOException;

final class BufferedIoErrorToast implements Runnable {
	final BufferedSaveTask task;
    final IOException e;
    
    BufferedIoErrorToast(BufferedSaveTask task, IOException e)
    {
    	this.task = task;
    	this.e = e;
    }

    @Override
	public final void run()
	{
		Toast.makeText(task.context, task.context.getString(R.string.picsaving_io_exception) + ": " + e.getMessage(),  Toast.LENGTH_LONG).show();
	}
}
