/*
 * Saves one SaveRequest through PictureSaver on a background thread. The saver's pending count is
 * raised before the work and lowered after it, on the UI thread, and each change is passed to the
 * listener. Write errors become toasts posted to the main looper.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.IOException;

/**
 * Guarda una foto en background.
 * 
 *
 */
final class SaveTask extends AsyncTask<SaveRequest, Void, Void>
{
	final PictureSaver saver;
	private final Handler handler;
	final Context context;
	
	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		// This runs on the UI thread, like onPostExecute, so the counter is only changed there.
		saver.pendingSaves++;
		if (saver.listener != null)
			saver.listener.onPendingCountChanged(saver.pendingSaves);
	}
	
	public SaveTask(PictureSaver saver, Context context)
	{
		super();
		this.saver = saver;
		this.context = context;
		this.handler = new Handler(context.getMainLooper());
	}
	private Void saveInBackground(SaveRequest... params)
	{
		SaveRequest data = params[0];
		
		try 
		{
			saver.saveFrame(data.data, data.offset, data.length, data.width, data.height, data.format, data.timestamp);
			// The request releases its bytes only after a successful save.
			data.data = null;
		} 
		catch (IOException e) 
		{
			handler.post(new SaveIoErrorToast(this, e));
		}
		return null;
	}
	
	@Override
	protected final Void doInBackground(SaveRequest... params) 
	{
		return saveInBackground(params);
	}
	
	@Override
	protected final void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		// Runs even after an IOException, because saveInBackground catches it and returns
		// normally.
		saver.pendingSaves--;
		if (saver.listener != null)
			saver.listener.onPendingCountChanged(saver.pendingSaves);
	}
}
