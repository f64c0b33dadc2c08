/*
 * Supplies the clock widgets for the shared widget list screen. The constructor picks the clock
 * row layout, and getWidgets resets the application's widget provider before returning its clock
 * widgets.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.List;

/**
 * Fragment that displays a list of clocks.
 */
public class ClockListFragment extends WidgetFragment {

    public ClockListFragment() {
        mListItemLayoutReference = R.layout.list_item_clock;
    }

    @Override
    protected List<Widget> getWidgets() {
        WidgetProvider widgetProvider = getWidgetProvider();
        widgetProvider.reset();
        return widgetProvider.getClockWidgets();
    }

    private WidgetProvider getWidgetProvider() {
        // The fragment must be attached, since getActivity is dereferenced, and the application
        // context must be a CostanzaHostApplication, or the cast throws.
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getActivity()
                .getApplicationContext();
        return hostApp.getWidgetProvider();
    }

}
