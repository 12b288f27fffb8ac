/*
 * Turns the sensor angle into a rotation code from 1 to 4, which is stored in
 * activity.orientation. The mapping depends on the display rotation. The activity's guard callback
 * is called only when the code actually changes.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

@SuppressWarnings("unused")
final class OrientationListener extends OrientationEventListener {
	final MainActivity	 activity;
		
	OrientationListener(MainActivity _activity, Context context)
	{
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		activity = _activity;
	}
	
	@Override
	public final void onOrientationChanged(int orientation) 
	{
		// A device lying flat reports no angle; the last code stays.
		if (orientation == ORIENTATION_UNKNOWN)
			return;
		
		// The code is kept from before the update so that the change check at the end can compare
		// against it.
		int currentRotation = activity.orientation; 
		
		WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		// Returns the display's current Surface.ROTATION_* value, which decides which of the two
		// sector mappings applies.
		int naturalDeviceOrientation = windowManager.getDefaultDisplay().getOrientation();
		
		// La orientación se codifica de 1 a 4 según el giro de la pantalla
		if (naturalDeviceOrientation == Surface.ROTATION_0)
		{
			// Each 90-degree sector around 0, 270, 180 and 90 gets a code; for example, an angle
			// of 100 gives 1 here and 4 in the other branch.
			if ((orientation >= 315) || (orientation < 45))
				{
				if (activity.orientation != 3)
					activity.orientation = 3;
				}
		    else if ((orientation < 315) && (orientation >= 225))
		    	{
		    	if (activity.orientation != 2)	
		    		activity.orientation = 2;
		    	}
		    else if ((orientation < 225) && (orientation >= 135))
		    	{
		    	if (activity.orientation != 4)
		    		activity.orientation = 4;
		    	}
		    else if ((orientation < 135) && (orientation >= 45))
		    	{
		    	if (activity.orientation != 1)
		    		activity.orientation = 1;
		    	}
		}
		else
		{
			if ((orientation >= 315) || (orientation < 45))
				{
				if (activity.orientation != 1)
					activity.orientation = 1;
				}
		    else if ((orientation < 315) && (orientation >= 225))
		    	{
		    	if (activity.orientation != 3)	
		    		activity.orientation = 3;
		    	}
		    else if ((orientation < 225) && (orientation >= 135))
		    	{
		    	if (activity.orientation != 2)
		    		activity.orientation = 2;
		    	}
		    else if ((orientation < 135) && (orientation >= 45))
		    	{
		    	if (activity.orientation != 4)
		    		activity.orientation = 4;
		    	}
		}
		
		// The callback receives the new code and then the old one.
		if ((currentRotation != activity.orientation) && (activity.guard != null))
			activity.guard.onRotationChanged(activity.orientation, currentRotation);
	}
}
