package com.velnenor.smartconnect.hostapp.preferences.myapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;

/**
 * Adapter of the sort spinner in the My Apps action bar. The closed spinner and its drop down both
 * show the icon and title of a {@link SpinnerNavItem}.
 */
public class TitleNavigationAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /** The caller's list, so items it changes show after notifyDataSetChanged. */
    private final ArrayList<SpinnerNavItem> mItems;

    public TitleNavigationAdapter(Context context, ArrayList<SpinnerNavItem> items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SpinnerNavItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * BaseAdapter's getDropDownView comes here too, so the drop down rows look like the closed
     * spinner.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.list_item_title_navigation, parent, false);
        }
        SpinnerNavItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.imgIcon)).setImageResource(item.getIcon());
        ((TextView) row.findViewById(R.id.txtTitle)).setText(item.getTitle());
        return row;
    }
}
