/*
 * Shows on the main thread a long toast with the localized save-error text and the message of an
 * IOException thrown by a SaveTask.
 */
package com.talnoto.recamera;

import android.widget.Toast;

import java.io.IOException;

final class SaveIoErrorToast implements Runnable {
	final SaveTask task;
    final IOException e;
    
    SaveIoErrorToast(SaveTask task, IOException e)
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
