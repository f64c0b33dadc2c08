/*
 * Builds a scrollable list of widget entries from the widgets a subclass supplies, each entry
 * showing the widget's name and a WidgetView preview. A tap on an enabled entry asks the hosting
 * WatchFaceActivity to add that entry's widget, and a long press starts a drag through
 * WidgetLongPressListener. The inflated entries are kept in mWidgetContainers so that
 * updateWidgetValidity can later grey entries out and swap their listeners, based on what a given
 * watch face can still take. updateWidgetValidity therefore has no effect until onCreateView has
 * run.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace.WidgetAddedException;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Superclass for WidgetFragments which holds the basic structure for a widget list 
 */
public abstract class WidgetFragment extends Fragment {
    /**
     * Layout inflated for each entry; a subclass may replace it before onCreateView runs, but it
     * must contain a WidgetView with id widget, because onCreateView calls setWidget on it without
     * a null check.
     */
    protected int mListItemLayoutReference = R.layout.list_item_widget; 
    
    /**
     * One entry per widget, in the order getWidgets returns them; rebuilt on each onCreateView and
     * null before the first one.
     */
    protected ArrayList<View> mWidgetContainers;
    
    private final OnClickListener enabledShortPresslistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            // Only a WatchFaceActivity can receive the widget, so a tap while detached or hosted
            // elsewhere is ignored.
            if (activity != null && activity instanceof WatchFaceActivity) {
                WidgetView widgetView = (WidgetView) v.findViewById(R.id.widget);
                if (widgetView != null) {
                    ((WatchFaceActivity) activity).addWidget(widgetView);
                }
            }

        }
    };
    
    private final OnClickListener noSpacePresslistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Installed by updateWidgetValidity when the watch face has no free position for this
            // entry's widget.
            Toast.makeText(getActivity(), R.string.err_watch_face_no_more_space, Toast.LENGTH_SHORT).show();
        }
    };

    private final OnClickListener alreadyAddedPresslistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Installed when findFreePosition threw WidgetAddedException, meaning the widget is
            // already on the watch face.
            Toast.makeText(getActivity(), R.string.watch_face_error_toast_widget_already_used, Toast.LENGTH_SHORT)
                    .show();
        }
    };
    
    /**
     * One stateless instance serves every entry, both here and in updateWidgetValidity.
     */
    WidgetLongPressListener longPressListener = new WidgetLongPressListener(); 
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_widget_list, container, false);

        LinearLayout widgetListView = (LinearLayout) v.findViewById(R.id.ll_widgets);
        List<Widget> widgets = getWidgets();
        
        mWidgetContainers = new ArrayList<View>();
        
        for (Widget widget : widgets) {
            // The list is passed only to supply layout parameters; attaching is left to the
            // addView call at the end of the loop.
            View widgetLayout = inflater.inflate(mListItemLayoutReference, widgetListView, false);

            TextView widgetTextView = ((TextView) widgetLayout.findViewById(R.id.widget_name));
            if (widgetTextView != null) {
                widgetTextView.setText(widget.getName());
            }

            WidgetView widgetView = (WidgetView) widgetLayout.findViewById(R.id.widget);
            widgetView.setWidget(widget, true);

            // Every entry starts out enabled; updateWidgetValidity swaps these listeners later.
            widgetLayout.setOnLongClickListener(longPressListener);
            widgetLayout.setOnClickListener(enabledShortPresslistener);
            mWidgetContainers.add(widgetLayout);
            widgetListView.addView(widgetLayout);
        }
        return v;
    }
    
    /**
     * Called once per onCreateView; the result is iterated directly, so it must not be null.
     */
    protected abstract List<Widget> getWidgets();
    
    /**
     * Call to update the listed widgets's validity, so unavailable widgets can be greyed out.
     * 
     * @param watchFace the watch face the widgets would be added to
     */
    public void updateWidgetValidity(WatchFace watchFace) {
        // Null until the view has been created, so earlier calls do nothing.
        if (mWidgetContainers != null) {
            for (View widgetLayout : mWidgetContainers) {
                WidgetView widgetView = (WidgetView) widgetLayout.findViewById(R.id.widget);
                TextView widgetTextView = (TextView) widgetLayout.findViewById(R.id.widget_name);
                boolean widgetValid = false;
                boolean alreadyAdded = false;
                
                if (widgetView != null) {
                    try {
                        // A non-null free position means the widget fits; the exception leaves
                        // widgetValid false and marks the entry as already added.
                        widgetValid = watchFace.findFreePosition(widgetView.getWidget()) != null;
                    } catch (WidgetAddedException e) {
                        alreadyAdded = true;
                    }
                }
                
                widgetView.setEnabled(widgetValid);
                if (widgetTextView != null) {
                    int colour = getResources().getColor(widgetValid ? R.color.white : R.color.text_disabled);
                    widgetTextView.setTextColor(colour);
                }
                // For example, a widget that fits gets white text, drag and tap-to-add; an
                // already-added one gets grey text, no drag and the already-used toast; otherwise
                // it gets grey text and the no-space toast.
                if (widgetValid) {
                    widgetLayout.setOnLongClickListener(longPressListener);
                    widgetLayout.setOnClickListener(enabledShortPresslistener);
                } else {
                    widgetLayout.setOnLongClickListener(null);
                    if (alreadyAdded) {
                        widgetLayout.setOnClickListener(alreadyAddedPresslistener);
                    } else {
                        widgetLayout.setOnClickListener(noSpacePresslistener);
                    }
                }
            }
        }
    }
    
}
