/*
 * Keeps the resource id of the shown image so getResourceId can report it. The id is read from the
 * android src attribute when the view is inflated from XML and updated by both setters.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CustomImageView extends ImageView {
    private int resourceId;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setResourceIdFromAttributes(attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setResourceIdFromAttributes(attrs);
    }

    private void setResourceIdFromAttributes(AttributeSet attrs) {
        // Gives 0 when src is absent or not a resource reference, and the context-only constructor
        // leaves the id at 0 as well.
        this.resourceId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setImageDrawable(int resId) {
        this.resourceId = resId;
        super.setImageDrawable(getResources().getDrawable(resId));
    }

    @Override
    public void setImageResource(int resId) {
        this.resourceId = resId;
        super.setImageResource(resId);
    }
}
