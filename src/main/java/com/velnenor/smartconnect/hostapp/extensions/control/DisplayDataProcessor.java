/*
 * Turns each display update from a running control extension into an accessory layout and renders
 * it. processDisplayData first resolves the screen translation, which is then cached on the
 * extension. It drops data positioned outside that screen, builds a layout with the matching
 * factory and pushes the inflated view into a single shared V1MasterControl. That master control
 * is created on the first update after construction or reset and is reused afterwards. When an
 * extension pauses, reset is posted to the handler, so the next update builds a fresh master
 * control with that extension's cid and intent sender.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.V1MasterControl;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData.DeviceScreenTranslation;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;

/**
 * Turns display data from control extensions into layouts rendered on the accessory.
 */
public class DisplayDataProcessor implements ControlExtensionStack.ControlExtensionStateChangeListener {

    /**
     * Newman-sourced data goes to a partially updating canvas factory, and Costanza data goes to
     * an object-based factory.
     */
    private final LayoutFactory mNewmanLayoutFactory;
    private final LayoutFactory mCostanzaLayoutFactory;

    private final Context mContext;
    private final RenderingManager mRenderingManager;
    private final Handler mHandler;
    private final CostanzaResourceProvider mResProvider;
    private final CidProvider mCidProvider;
    private final InputDelegator mInputProcessor;
    private final AhaIntentSender mIntentSender;

    /**
     * Shared by processDisplayData, clearDisplay and reset; null means the next display update
     * creates a new one.
     */
    private V1MasterControl mLastMasterControl;

    /**
     * Lets onPaused run reset on mHandler's thread instead of the caller's.
     */
    private final Runnable mResetRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
        }
    };

    public DisplayDataProcessor(Context context, RenderingManager renderingManager,
            CostanzaResourceProvider resProvider, CidProvider cidProvider,
            InputDelegator inputProcessor, Handler handler, AhaIntentSender intentSender) {
        mContext = context;
        mRenderingManager = renderingManager;
        mNewmanLayoutFactory = new PartiallyUpdatingCanvasDisplayDataLayoutFactory(mContext,
                DeviceScreenTranslation.NEWMAN_TO_COSTANZA);
        mCostanzaLayoutFactory = new ObjectDisplayDataLayoutFactory(mContext,
                DeviceScreenTranslation.COSTANZA_TO_COSTANZA);
        mResProvider = resProvider;
        mCidProvider = cidProvider;
        mInputProcessor = inputProcessor;
        mHandler = handler;
        mIntentSender = intentSender;
    }

    public void processDisplayData(DisplayData displayData, RunningControlExtension ctrlExt) {
        DeviceScreenTranslation screen = determineScreen(displayData, ctrlExt);
        if (Dbg.v()) {
            Dbg.v("Detected screen: %s", screen.toString());
        }

        if (!isDisplayDataWithinBoundraries(screen, displayData)) {
            if (Dbg.d()) {
                Dbg.d("Ignored invalid display data.");
            }
            return;
        }

        LayoutFactory layoutFactory = getLayoutFactory(screen);
        AccessoryScreenLayout layout = layoutFactory.assembleLayout(displayData);

        // The bounds are set to the Costanza target size whichever factory built the layout, so
        // the master control always receives a view of that size.
        View view = layout.getInflatedView();
        view.setLeft(0);
        view.setRight(DeviceScreenTranslation.COSTANZA_TO_COSTANZA.targetWidth);
        view.setTop(0);
        view.setBottom(DeviceScreenTranslation.COSTANZA_TO_COSTANZA.targetHeight);

        // The master control keeps the cid, screen and intent sender of the extension that drew
        // first after a reset, and it also becomes the touch listener provider; later updates only
        // change its values.
        if (mLastMasterControl == null) {
            mLastMasterControl = new V1MasterControl(ctrlExt.getCid(), screen, mCidProvider,
                    mContext, mContext.getResources(), view,
                            new ExtensionIntentSender(mIntentSender, ctrlExt));
            mLastMasterControl.generateInitialResources(mResProvider);
            mInputProcessor.setTouchListenerProvider(mLastMasterControl);
        }

        mLastMasterControl.update(mResProvider, view, layout.getLayoutValues());
        mLastMasterControl.render(mRenderingManager);
    }

    /**
     * Any screen other than NEWMAN_TO_COSTANZA, UNKNOWN included, gets the Costanza factory.
     */
    private LayoutFactory getLayoutFactory(DeviceScreenTranslation screen) {
        LayoutFactory layoutFactory = null;
        switch (screen) {
            case NEWMAN_TO_COSTANZA:
                layoutFactory = mNewmanLayoutFactory;
                break;

            case COSTANZA_TO_COSTANZA:
            default:
                layoutFactory = mCostanzaLayoutFactory;
        }
        return layoutFactory;
    }

    /**
     * The screen is resolved once per extension: the result is stored through setTargetScreen, so
     * later calls return the cached value. For example, x=10 and y=0 yield COSTANZA_TO_COSTANZA
     * without measuring the bitmap.
     */
    private DeviceScreenTranslation determineScreen(DisplayData displayData,
            RunningControlExtension ctrlExt) {
        DeviceScreenTranslation screen = ctrlExt.getTargetScreen();
        if (screen == DeviceScreenTranslation.UNKNOWN) {
            int x = displayData.getX();
            int y = displayData.getY();
            // Only positive coordinates count here; an origin of (0,0) or negative offsets fall
            // through to matching by bitmap size.
            if (x > 0 || y > 0) {
                // x,y are set, can assume this is not Newman
                screen = DeviceScreenTranslation.COSTANZA_TO_COSTANZA;
            } else {
                // no x,y. Need to test all known screens
                Rect bitmapSize = displayData.getBitmapSize(mContext);
                screen = getAppropriateScreenTranslation(bitmapSize);
            }

            ctrlExt.setTargetScreen(screen);
        }
        return screen;
    }

    private boolean isDisplayDataWithinBoundraries(DeviceScreenTranslation targetScreen,
            DisplayData displayData) {
        boolean valid;

        int x = displayData.getX();
        int y = displayData.getY();
        // The image size is clamped to the source size. For example, with a source width of 128,
        // an image width of 200 and x=-150, imgWidth becomes 128, and -150 < -128 rejects the
        // data.
        int imgWidth = Math.min(displayData.getWidth(mContext), targetScreen.sourceWidth);
        int imgHeight = Math.min(displayData.getHeight(mContext), targetScreen.sourceHeight);

        // Data may lie partly off screen. It is rejected only when it starts beyond the right or
        // bottom edge, or ends entirely left of or above the origin; x equal to sourceWidth still
        // passes.
        if (x > targetScreen.sourceWidth || y > targetScreen.sourceHeight ||
                x < -imgWidth || y < -imgHeight) {
            valid = false;
            if (Dbg.d()) {
                Dbg.d("DISPLAY_DATA_INTENT: Image out of bounds!");
            }
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * Each translation is tried in declaration order, first against the raw bitmap size and then
     * against that size divided by display density. For example, a 256x256 bitmap at density 2.0
     * is also tested as 128x128. The int cast truncates fractions.
     */
    private DeviceScreenTranslation getAppropriateScreenTranslation(Rect originalSize) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        Rect withDensity = new Rect(originalSize);
        withDensity.right = (int)(withDensity.right / dm.density);
        withDensity.bottom = (int)(withDensity.bottom / dm.density);
        for (DeviceScreenTranslation trans : DeviceScreenTranslation.values()) {
            if (Dbg.v()) {
                Dbg.v("Testing size: %d,%d against %s and %s.",
                        trans.sourceWidth, trans.sourceHeight, originalSize, withDensity);
            }
            if (trans.isSameSourceSize(originalSize)) {
                return trans;
            } else if (trans.isSameSourceSize(withDensity)) {
                return trans;
            }
        }
        // fallback
        return DeviceScreenTranslation.COSTANZA_TO_COSTANZA;
    }

    public void reset() {
        mLastMasterControl = null;
    }

    @Override
    public void onResuming(Extension extension) {
        // Nothing to do here
    }

    @Override
    public void onPaused(Extension extension) {
        // Posting the reset means mLastMasterControl is cleared on the handler's thread after the
        // pause callback returns.
        mHandler.post(mResetRunnable);
    }

    /**
     * Does nothing before the first update or after a reset; otherwise it blanks the screen and
     * renders it again.
     */
    public void clearDisplay() {
        if (mLastMasterControl != null) {
            mLastMasterControl.clearScreen();
            mLastMasterControl.render(mRenderingManager);
        }
    }
}
