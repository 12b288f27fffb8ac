/*
 * Empties a PictureBuffer on a background thread and writes each frame through PictureSaver. It
 * stops at the first frame stamped later than the limit passed to execute. Progress goes to the
 * saver's listener on the UI thread, and errors show as toasts posted to the main looper.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

final class BufferedSaveTask extends AsyncTask<Long, Integer, Void>
{
	final PictureSaver saver;
	final Context context;
	private final PictureBuffer buffer;
	
	public BufferedSaveTask(PictureSaver saver, Context context, PictureBuffer buffer)
	{
		super();
		this.saver = saver;
		this.context = context;
		this.buffer = buffer;
	}
		
	private Void saveBuffered(Long... parameters)
	{
		Handler handler = new Handler(context.getMainLooper());
	    // Only the first execute argument is read: the latest capture timestamp still to be saved.
	    long max = parameters[0];
	    long stamp = 0;
	    int count = 0;
	    Frame picture = null;
	    int w = buffer.width;
	    int h = buffer.height;
	    int fmt = buffer.format;
	    
	    while (true)
	    {
	    	try
			{
	        	// Blocks until a frame is available; the frame that ends the loop has already been
	        	// removed from the buffer and is not saved.
	        	picture = buffer.waitForFrame();
	        	stamp = picture.timestamp;

	        	// Se detiene al llegar a un frame posterior al tiempo máximo
	        	if (stamp <= max)
	        	{
		        	count++;
		        	// The count goes 0 to 1 and back for each frame, so the listener sees 1 then 0
		        	// rather than a running total.
		        	publishProgress(count);

		    		saver.saveFrame(picture.data, 0, picture.length, w, h, fmt, stamp);
		        	
		        	count--;
		        	publishProgress(count);
		        	picture.data = null;
	        	}
	        	else
	        		break;
	        }
	        catch (InterruptedException e1)
	        {
	            handler.post(new InterruptedToast(this, e1));
	            return null;
	        }
	        catch (IOException e2)
	        {
           		handler.post(new BufferedIoErrorToast(this, e2));
           		// A failed write skips the cancel check and goes straight to waiting for the next
           		// frame.
           		continue;
	        }
	        
	        if (isCancelled())
	            break;              
	    }
	    return null;
	}
	
	@Override
	protected final Void doInBackground(Long... params)
	{
		return saveBuffered(params);	
	}
	
	@Override
	protected final void onProgressUpdate(Integer... values)
	{
	    super.onProgressUpdate(values);
	    // progreso
		if (saver.listener != null)
	    	saver.listener.onPendingCountChanged(values[0]);
	}
}
