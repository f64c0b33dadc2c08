package com.velnenor.smartconnect.hostapp.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * A preference row for an extension with its icon, used for the prelisted extensions. The filter
 * limits the entry to devices whose manufacturer contains it, and the alternative link is opened
 * instead of Google Play where Google Play is missing.
 */
public class IconPreference extends Preference {

    private String mFilter;
    private String mAlternativeLink;

    public IconPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.preference_icon);
    }

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_icon);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconPreference);
        // The icon is shown through the preference's own icon view (android:id/icon).
        if (a.hasValue(R.styleable.IconPreference_icon)) {
            setIcon(a.getDrawable(R.styleable.IconPreference_icon));
        }
        mFilter = a.getString(R.styleable.IconPreference_filter);
        mAlternativeLink = a.getString(R.styleable.IconPreference_altLink);
        a.recycle();
    }

    /**
     * @return the manufacturer substring this entry is shown for, or null for every device
     */
    public String getFilter() {
        return mFilter;
    }

    /**
     * @return the link opened for this entry when Google Play is not installed
     */
    public String getAlternativeLink() {
        return mAlternativeLink;
    }
}
