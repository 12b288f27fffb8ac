/*
 * Subclasses the support-library ListPreference with only the XML-inflation constructor and no
 * added behaviour.
 */
package com.talnoto.recamera;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class InlineListPreference extends ListPreference {
    public InlineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
