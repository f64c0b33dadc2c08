/*
 * Shows the editor's entry menu with two buttons, one opening the clock list and one opening the
 * widget list. Each click swaps the fragment in the activity's container_fragment and adds the
 * transaction to the back stack, so pressing back returns to this menu.
 */
package com.velnenor.smartconnect.hostapp.preferences.watchfaces;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Fragment that displays the main options, such as opening the clock list fragment and the widget list fragment.
 */
public class SelectFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select, container, false);

        View clocksButton = v.findViewById(R.id.btn_clocks);
        clocksButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getClass here is the anonymous listener class, so its name only labels the back
                // stack entry.
                getFragmentManager().beginTransaction().replace(R.id.container_fragment, new ClockListFragment())
                        .addToBackStack(getClass().getName()).commit();
            }
        });

        View widgetsButton = v.findViewById(R.id.btn_widgets);
        widgetsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(R.id.container_fragment, new WidgetListFragment())
                        .addToBackStack(getClass().getName()).commit();
            }
        });

        return v;
    }

}
