package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider.TargetColorMode;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ControlFactory;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl.AccessoryState;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.layout.ExtensionLayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * A factory helping to create {@link com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl}
 * elements based on a set of layout resources.
 *
 */
public class WidgetControlFactory {

    private final Context mContext;

    private final ControlFactory mControlFactory;
    private final ExtensionLayoutInflater mInflater;
    private final Extension mExtension;
    private final Widget mWidget;

    public WidgetControlFactory(Context context, CostanzaResourceProvider resProvider,
            ExtensionLayoutInflater inflater, Extension ext, Widget w) {
        mContext = context;

        // One ControlFactory is shared by every WidgetControl this factory creates.
        mControlFactory = new ControlFactory(resProvider, mContext);
        mInflater = inflater;
        mExtension = ext;
        mWidget = w;
    }

    /**
     * Creates widget controls given the available layouts from the extension.
     *
     * @param defaultLayout Mandatory layout id.
     * @param lowPowerLayout Optional layout id, -1 if not defined.
     * @param offlineLayout Optional layout id, -1 if not defined.
     * @param extraLayoutData Optional layout data
     * @return The created widget controls, indexed by accessory state.
     */
    public WidgetControl[] createControlsFromLayouts(int defaultLayout, int lowPowerLayout,
            int offlineLayout, Parcelable[] extraLayoutData) {

        // There is at most one setup per accessory state, so the capacity is the number of states.
        List<WidgetControlSetup> ctrlSetups
                = new ArrayList<WidgetControlSetup>(AccessoryState.values().length);

        // Default online widgets are always included.
        ctrlSetups.add(new WidgetControlSetup(AccessoryState.DefaultOnline, defaultLayout,
                TargetColorMode.Color16Bit));

        // If an offline layout is included, it is mapped to full colors. Otherwise, the default
        // layout is mapped to offline with gray scale.
        if (offlineLayout != -1) {
            // An offline layout, when given, replaces the default for both offline states. The low
            // power layout is then ignored while offline.
            ctrlSetups.add(new WidgetControlSetup(AccessoryState.DefaultOffline, offlineLayout,
                    TargetColorMode.Color16Bit));
        } else {
            // Without an offline layout, the default layout is reused in grayscale. Example,
            // default only: DefaultOnline D 16 bit, DefaultOffline D 8 bit, LowPowerOffline D 1
            // bit, LowPowerOnline D 3 bit, NightLightOnline D 16 bit.
            ctrlSetups.add(new WidgetControlSetup(AccessoryState.DefaultOffline, defaultLayout,
                    TargetColorMode.BlackAndGray8Bit));
        }

        // If an offline layout is defined for the widgets, use it with 3 bit gray scale for low
        // power offline. Otherwise use the low power layout, or the default layout if none is
        // defined, with 1 bit.
        if (offlineLayout != -1) {
            ctrlSetups.add(new WidgetControlSetup(
                    AccessoryState.LowPowerOffline, offlineLayout, TargetColorMode.Grayscale3Bit));
        } else {
            // -1 means not defined. It is never passed to the inflater for the low power states.
            int fallbackLowPowerLayout = lowPowerLayout != -1 ? lowPowerLayout : defaultLayout;
            ctrlSetups.add(new WidgetControlSetup(AccessoryState.LowPowerOffline,
                fallbackLowPowerLayout, TargetColorMode.BlackAndGray1Bit));
        }

        // Low power online uses the low power layout, or the default layout if no low power
        // layout is defined, with 3 bit grayscale.
        int lowPowerOnlineLayout = lowPowerLayout != -1 ? lowPowerLayout : defaultLayout;

        // This applies whether or not an offline layout exists. Example: default 5, low power 7,
        // offline 9 gives LowPowerOffline 9 at 3 bit, and LowPowerOnline and NightLightOnline 7.
        ctrlSetups.add(new WidgetControlSetup(AccessoryState.LowPowerOnline,
                lowPowerOnlineLayout, TargetColorMode.Grayscale3Bit));

        // Night light uses the low power layout, or the default layout if no low power layout is
        // defined, with 16 bit colors.
        int nightOnlineLayout = lowPowerLayout == -1 ? defaultLayout : lowPowerLayout;
        ctrlSetups.add(new WidgetControlSetup(AccessoryState.NightLightOnline,
                nightOnlineLayout, TargetColorMode.Color16Bit));


        // Create the actual widget controls.
        WidgetControl[] ctrls = new WidgetControl[AccessoryState.values().length];
        for (WidgetControlSetup setup : ctrlSetups) {
            // The array is indexed by enum ordinal. A state with no setup stays null, and a second
            // setup for the same state would overwrite the first. The array is never null.
            ctrls[setup.mAccessoryState.ordinal()] = getWidgetControl(extraLayoutData, setup);
        }

        return ctrls;
    }

    private WidgetControl getWidgetControl(Parcelable[] extraLayoutData, WidgetControlSetup setup) {

        // Each state inflates its own view, even when states share a layout id, so no View is
        // shared between controls.
        View widgetView = mInflater.inflateView(setup.mLayoutId, extraLayoutData, null);

        // Every control is bound to the extension's control id and the widget's tag.
        return new WidgetControl(setup.mLayoutId, widgetView, mControlFactory, mExtension.getCid(),
                    mWidget.getTag(), setup.mAccessoryState, setup.mColorMode);
    }

    /**
     * The recipe for one accessory state: which layout to inflate and which color mode to render
     * it in.
     */
    private static class WidgetControlSetup {
        private final AccessoryState mAccessoryState;
        private final int mLayoutId;
        private final TargetColorMode mColorMode;

        public WidgetControlSetup(AccessoryState accessoryState, int layoutId,
                TargetColorMode colorMode) {
            mAccessoryState = accessoryState;
            mLayoutId = layoutId;
            mColorMode = colorMode;
        }
    }
}
