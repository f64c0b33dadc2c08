/*
 * Supplies the non-clock widgets of the application-wide WidgetProvider to the shared widget list.
 * The provider is reset each time the list view is built, before its widgets are read.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.costanza.widget.WidgetProvider;

import java.util.List;

/**
 * Displays a user selectable list of the available non-clock widgets.
 */
public class WidgetListFragment extends WidgetFragment {
    
    @Override
    protected List<Widget> getWidgets() {
        WidgetProvider widgetProvider = getWidgetProvider();
        widgetProvider.reset();
        return widgetProvider.getNonClockWidgets();
    }
    
    private WidgetProvider getWidgetProvider() {
        // Needs the fragment to be attached and the application context to be a
        // CostanzaHostApplication, otherwise this cast or the getActivity call fails.
        CostanzaHostApplication hostApp = (CostanzaHostApplication) getActivity().getApplicationContext();
        return hostApp.getWidgetProvider();
    }
}
