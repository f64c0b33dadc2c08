package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.control.ControlExtensionStack;
import com.velnenor.smartconnect.hostapp.extensions.control.RunningControlExtension;

/**
 * Base class for intent handlers executing for running control extensions.
 */
public abstract class BaseControlExtensionIntentHandler extends BaseExtensionIntentHandler {

    /** The control extension stack to use to fetch running control extensions. */
    protected final ControlExtensionStack mCtrlExtStack;

    /**
     * Constructor.
     * 
     * @param ctrlExtStack
     *            The control extension stack to get control extensions.
     */
    public BaseControlExtensionIntentHandler(final ControlExtensionStack ctrlExtStack) {
        mCtrlExtStack = ctrlExtStack;
    }

    /**
     * Gets the top control extension in the running control extension stack if it matches the
     * specified control extension package name.
     * 
     * @param basePkgName
     *            The base package name of the control extension to check is top.
     * @return The top RunningControlExtension if it matches the specified control extension
     *         package name, null otherwise.
     */
    protected RunningControlExtension getControlExtensionIfTop(final String basePkgName) {

        final RunningControlExtension ctrlExt = mCtrlExtStack.getTop();
        if (ctrlExt != null && ctrlExt.getBasePackageName().equals(basePkgName)) {
            if (!mCtrlExtStack.isPaused()) {
                return ctrlExt;
            } else if (Dbg.d()) {
                Dbg.d("Ignored intent, extension paused, %s.", basePkgName);
            }
        } else if (Dbg.d()) {
            Dbg.d("Ignoring incoming data. Ext not top running ctrl ext, %s.", basePkgName);
        }
        return null;
    }

}
