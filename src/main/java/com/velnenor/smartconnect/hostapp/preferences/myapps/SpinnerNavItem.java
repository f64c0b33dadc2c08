package com.velnenor.smartconnect.hostapp.preferences.myapps;

/**
 * One entry of the sort spinner in the My Apps action bar.
 */
public class SpinnerNavItem {

    private final String mTitle;

    private final int mIcon;

    /** The menu id of the entry, R.id.sort_az or R.id.sort_custom. */
    private final int mId;

    public SpinnerNavItem(String title, int icon, int id) {
        mTitle = title;
        mIcon = icon;
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }

    public int getId() {
        return mId;
    }
}
