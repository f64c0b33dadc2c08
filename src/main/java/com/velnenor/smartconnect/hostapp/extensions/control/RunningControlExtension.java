package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;

/**
 * Value object containing references to all runtime objects needed to run a control extension And
 * concrete (instantiated) control extensions, contain these objects and provide access to them.
 */
public class RunningControlExtension extends Extension
        implements ControlExtensionStack.ControlExtensionStateChangeListener {

    /**
     * The factory hands the same rendering manager to every extension it creates.
     */
    private final RenderingManager mRenderingManager;

    private final DisplayDataProcessor mDisplayDataProcessor;

    private final LayoutProcessor mLayoutProcessor;

    private final ExtensionIntentSender mExtensionIntentSender;

    /**
     * Starts as UNKNOWN, never null, until setTargetScreen is called.
     */
    private LayoutData.DeviceScreenTranslation mTargetScreen =
            LayoutData.DeviceScreenTranslation.UNKNOWN;

    /**
     * Create an instance of a control extensions processing components.
     *
     * @param model The data model of the control extension
     * @param renderingManager used to control rendering
     * @param layoutProcessor to show display data
     * @param dataUpdater to update data
     * @param intentSender to send intent to control extension
     */
    public RunningControlExtension(final Extension model,
            final RenderingManager renderingManager,
            final LayoutProcessor layoutProcessor,
            final DisplayDataProcessor dataUpdater,
            final AhaIntentSender intentSender) {
        super(model);
        mRenderingManager = renderingManager;
        mLayoutProcessor = layoutProcessor;
        mDisplayDataProcessor = dataUpdater;
        // Each instance wraps the shared sender with itself, so intents go out on behalf of this
        // extension.
        mExtensionIntentSender = new ExtensionIntentSender(intentSender, this);
    }

    /**
     * The current target screen.
     *
     * @return DeviceScreenTranslation
     */
    public LayoutData.DeviceScreenTranslation getTargetScreen() {
        return mTargetScreen;
    }

    /**
     * Set the current target screen.
     *
     * @param dst DeviceScreenTranslation
     */
    public void setTargetScreen(LayoutData.DeviceScreenTranslation dst) {
        mTargetScreen = dst;
    }

    /**
     * The DisplayDataProcessor for this RunningControlExtension.
     *
     * @return DisplayDataProcessor
     */
    public DisplayDataProcessor getDisplayDataProcessor() {
        return mDisplayDataProcessor;
    }

    /**
     * The layout processor for this RunningControlExtension.
     *
     * @return LayoutProcessor
     */
    public LayoutProcessor getLayoutProcessor() {
        return mLayoutProcessor;
    }

    @Override
    public void onResuming(Extension extension) {
        // The renderer is reset before either processor resumes, so both start against a cleared
        // rendering state.
        mRenderingManager.reset();
        mDisplayDataProcessor.onResuming(extension);
        mLayoutProcessor.onResuming(extension);
    }

    @Override
    public void onPaused(Extension extension) {
        // Pausing leaves the renderer untouched; only resuming resets it.
        mDisplayDataProcessor.onPaused(extension);
        mLayoutProcessor.onPaused(extension);
    }

    /**
     * Get the intent sender that is connected to this RunningControlExtension.
     *
     * @return ExtensionIntentSender
     */
    public ExtensionIntentSender getIntentSender() {
        return mExtensionIntentSender;
    }
}
