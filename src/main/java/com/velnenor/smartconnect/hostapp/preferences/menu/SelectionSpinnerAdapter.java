package com.velnenor.smartconnect.hostapp.preferences.menu;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Adapter of the selection spinner in mark mode. It wraps the adapter of the mark all / unmark all
 * items: the closed spinner shows the label of the {@link SelectionData}, for example "3 selected",
 * and the drop down shows the wrapped items, where only the enabled position of the
 * SelectionData can be picked.
 */
public class SelectionSpinnerAdapter extends BaseAdapter {

    private final SpinnerAdapter mAdapter;

    /** Layout of the closed spinner; its label TextView has the id select_label. */
    private final int mLayoutResId;

    private final LayoutInflater mInflater;

    private final SelectionData mData;

    public SelectionSpinnerAdapter(SpinnerAdapter adapter, int layoutResId, Context context,
            SelectionData data) {
        mAdapter = adapter;
        mLayoutResId = layoutResId;
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    /**
     * The closed spinner shows the same label whichever item is selected.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(mLayoutResId, parent, false);
        }
        TextView label = (TextView) view.findViewById(R.id.select_label);
        label.setText(mData.getSpinnerLabel());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = mAdapter.getDropDownView(position, convertView, parent);
        view.setEnabled(isEnabled(position));
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The spinner's drop down list asks this before it lets an item be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return position == mData.getEnabledPosition();
    }

    /**
     * Observers go to the wrapped adapter, so its notifyDataSetChanged redraws the spinner with the
     * current label and enabled position.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }
}
