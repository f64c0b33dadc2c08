/*
 * Checks display data sent by the control extension on top of the stack and turns it into a layout
 * that the sync manager stores. syncDisplayDataReceived drops data when no extension is started,
 * the stack is paused, or the data's package is not the top extension's. For accepted data,
 * determineScreen picks a screen translation, detecting it once and caching it on the extension,
 * and a bounds check against that translation follows. The layout factory for that translation
 * then assembles the layout, its view is sized to the COSTANZA_TO_COSTANZA target, and the sync
 * manager receives it. NEWMAN_TO_COSTANZA uses a partially updating canvas factory and every other
 * translation an object factory.
 */
package com.velnenor.smartconnect.hostapp.extensions.control;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.ControlExtensionSyncManager;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData.DeviceScreenTranslation;

public class DisplayDataSynchronizer {

    private final Context mContext;
    private final ControlExtensionStack mControlExtensionStack;
    private final ControlExtensionSyncManager mSyncManager;
    /**
     * Both factories are built once in the constructor and reused for every display data item.
     */
    private final LayoutFactory mNewmanLayoutFactory;
    private final LayoutFactory mCostanzaLayoutFactory;

    public DisplayDataSynchronizer(Context context, ControlExtensionSyncManager syncManager,
                                   ControlExtensionStack cs) {
        mContext = context;
        mSyncManager = syncManager;
        mControlExtensionStack = cs;
        mNewmanLayoutFactory = new PartiallyUpdatingCanvasDisplayDataLayoutFactory(mContext,
                        DeviceScreenTranslation.NEWMAN_TO_COSTANZA
                    );
        mCostanzaLayoutFactory = new ObjectDisplayDataLayoutFactory(mContext,
                        DeviceScreenTranslation.COSTANZA_TO_COSTANZA
                    );
    }

    public void syncDisplayDataReceived(DisplayData displayData) {
        if (mControlExtensionStack.isEmpty()) {
            if (Dbg.d()) {
                Dbg.d("Ignored display data, no extension registered as started.");
            }
        } else if (mControlExtensionStack.isPaused()) {
            if (Dbg.d()) {
                Dbg.d("Ignored display data, extension paused, %s.", displayData.getPackageName());
            }
        } else {
            // The stack is known to be non-empty here, and the data's package must match the top
            // extension's base package exactly.
            String topStackPackage = mControlExtensionStack.getTop().getBasePackageName();
            String intentPackageName = displayData.getPackageName();
            if (!topStackPackage.equals(intentPackageName)) {
                if (Dbg.d()) {
                    Dbg.d("Ignored display data, extension not top, %s.", intentPackageName);
                }
            } else {
                // determineScreen may store the detected translation on the top extension, so
                // later data from it reuses the first detection.
                DeviceScreenTranslation screen = determineScreen(displayData);
                if (Dbg.v()) {
                    Dbg.v("Detected screen: %s", screen.toString());
                }

                if ( ! isDisplayDataWithinBoundraries(screen, displayData)) {
                    if (Dbg.d()) {
                        Dbg.d("Ignored invalid display data.");
                    }
                } else {
                    LayoutFactory layoutFactory = getLayoutFactory(screen);
                    AccessoryScreenLayout layout = layoutFactory.assembleLayout(displayData);
                    View contentView = layout.getInflatedView();

                    // The view's frame is set directly so the stored layout always spans the
                    // COSTANZA_TO_COSTANZA target size, whichever translation produced it.
                    contentView.setLeft(0);
                    contentView.setRight(DeviceScreenTranslation.COSTANZA_TO_COSTANZA.targetWidth);
                    contentView.setTop(0);
                    contentView.setBottom(DeviceScreenTranslation.COSTANZA_TO_COSTANZA.targetHeight);

                    mSyncManager.syncInsertedDisplayDataControlLayout(
                            displayData.getPackageName(),
                            layout.getId(),
                            layout.getInflatedView(),
                            layout.getLayoutValues()
                        );
                }
            }
        }
    }

    private LayoutFactory getLayoutFactory(DeviceScreenTranslation screen) {
        LayoutFactory screenFactory;
        switch(screen) {
            case COSTANZA_TO_COSTANZA:
            // UNKNOWN, returned when no top extension exists, falls back to the object factory, as
            // does any other value through default.
            case UNKNOWN:
                screenFactory = mCostanzaLayoutFactory;
                break;
            case NEWMAN_TO_COSTANZA:
                screenFactory = mNewmanLayoutFactory;
                break;
            default:
                screenFactory = mCostanzaLayoutFactory;
                break;
        }
        return screenFactory;
    }

    private DeviceScreenTranslation determineScreen(DisplayData displayData) {
        DeviceScreenTranslation targetScreen;
        ControlExtension ctrlExtension = mControlExtensionStack.getTop();
        if (ctrlExtension != null) {
            targetScreen = ctrlExtension.getTargetScreen();
            // Detection runs only while the extension's screen is still UNKNOWN; once set, the
            // value is kept for later data.
            if (targetScreen == DeviceScreenTranslation.UNKNOWN) {
                int x = displayData.getX();
                int y = displayData.getY();
                // Data at or beyond the origin on both axes is matched by its bitmap size; any
                // positive offset is treated as COSTANZA_TO_COSTANZA.
                if (x <= 0 && y <= 0) {
                    Rect displaySize = displayData.getBitmapSize(mContext);
                    // Image placed at the origin: pick the translation matching the bitmap size
                    targetScreen = getAppropriateScreenTranslation(displaySize);
                } else {
                    targetScreen = DeviceScreenTranslation.COSTANZA_TO_COSTANZA;
                }
                ctrlExtension.setTargetScreen(targetScreen);
            }
        } else {
            targetScreen = DeviceScreenTranslation.UNKNOWN;
        }
        return targetScreen;
    }

    private boolean isDisplayDataWithinBoundraries(DeviceScreenTranslation targetScreen,
            DisplayData displayData) {
        int x = displayData.getX();
        int y = displayData.getY();
        // The negative limit is the image's size capped at the source size: with sourceWidth 220,
        // a 50-wide image is accepted for x from -50 to 220, and a 300-wide image from -220 to
        // 220.
        int validWidth = Math.min(displayData.getWidth(mContext), targetScreen.sourceWidth);
        int validHeight = Math.min(displayData.getHeight(mContext), targetScreen.sourceHeight);
        if (x > targetScreen.sourceWidth
                || y > targetScreen.sourceHeight
                || x < -validWidth
                || y < -validHeight) {
            if (Dbg.d()) {
                Dbg.d("DISPLAY_DATA_INTENT: Image out of bounds!");
            }
            return false;
        }
        return true;
    }

    private DeviceScreenTranslation getAppropriateScreenTranslation(Rect size) {
        DeviceScreenTranslation appropriateTranslation;
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // Copied so the raw size stays untouched for the first comparison while the copy is
        // scaled.
        Rect sizeWDensity = new Rect(size);
        // Converts pixels to density-independent units, e.g. a 440 by 352 bitmap at density 2.0
        // becomes 220 by 176.
        sizeWDensity.right = (int)(sizeWDensity.right / metrics.density);
        sizeWDensity.bottom = (int)(sizeWDensity.bottom / metrics.density);
        // Default kept when no translation matches either the raw or the scaled size.
        appropriateTranslation = DeviceScreenTranslation.COSTANZA_TO_COSTANZA;
        // Translations are tried in declaration order and the first whose source size equals the
        // raw or density-scaled size wins.
        for (DeviceScreenTranslation translation: DeviceScreenTranslation.values()) {
            if (Dbg.v()) {
                Dbg.v("Testing size: %d,%d against %s and %s.", translation.sourceWidth, translation.sourceHeight, size,
                        sizeWDensity);
            }
            if (translation.isSameSourceSize(size) || translation.isSameSourceSize(sizeWDensity)) {
                appropriateTranslation = translation;
                break;
            }
        }
        return appropriateTranslation;
    }
}
