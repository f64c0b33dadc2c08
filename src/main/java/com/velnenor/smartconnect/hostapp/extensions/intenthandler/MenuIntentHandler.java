/*
 * Shows a menu on the top running control extension for a MENU_SHOW intent. The menu content comes
 * from the intent's extras bundle, which is wrapped with the sender's package name in a
 * MenuIntentData and passed to the layout processor's showMenu.
 */
package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.MenuIntentData;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Handles {@code com.sonyericsson.extras.aef.control.MENU_SHOW}
 */
public class MenuIntentHandler extends BaseControlExtensionIntentHandler {

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public MenuIntentHandler(final ControlExtensionStack ctrlExtStack) {
        super(ctrlExtStack);
    }

    @Override
    public String getIntentActionToHandle() {
        return "com.sonyericsson.extras.aef.control.MENU_SHOW";
    }

    @Override
    public void handleIntent(final ExtensionIntentInfo intentInfo) {
        final RunningControlExtension ctrlExt = getControlExtensionIfTop(intentInfo.mPackageName);
        if (ctrlExt != null) {
            // The menu data is built only after the sender is confirmed as the top, unpaused
            // extension, so ignored intents create no MenuIntentData.
            final MenuIntentData menuData = new MenuIntentData(intentInfo.mPackageName,
                    intentInfo.mBundle);

            ctrlExt.getLayoutProcessor().showMenu(menuData);
        }
    }

}
