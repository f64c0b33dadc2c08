package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnLongClickListener;

import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView.WidgetDragShadowBuilder;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Starts a widget drag on long press, whether it is given the WidgetView itself or a row
 * containing one with id widget.
 */
public class WidgetLongPressListener implements OnLongClickListener {
    
    @Override
    public boolean onLongClick(View v) {
        return pickUp(v);
    }

    public boolean pickUp(View v) {

        // If the dragged view is a widget, start the drag on that view.
        if (v instanceof WidgetView) {
            DragShadowBuilder shadowBuilder = WidgetDragShadowBuilder.fromWidgetView((WidgetView) v);
            // The view is passed as drag local state, so drop targets get the widget without any
            // clip data.
            v.startDrag(null, // no data needed
                    shadowBuilder, // drag shadow
                    v, // the view containing the dragged data
                    0 // no flags
            );
        } else {
            // For a row, the drag starts from the row, while the shadow and the local state come
            // from its inner widget view.
            WidgetView widgetView = (WidgetView) v.findViewById(R.id.widget);

            // This is a shadow builder that is drawn under the finger.
            DragShadowBuilder shadowBuilder = WidgetDragShadowBuilder.fromWidgetView(widgetView);
            v.startDrag(null, // no data needed
                    shadowBuilder, // drag shadow
                    widgetView, // the view containing the dragged data
                    0 // no flags
            );
        }
        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
