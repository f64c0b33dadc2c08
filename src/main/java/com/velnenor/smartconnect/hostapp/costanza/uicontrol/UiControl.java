/*
 * Wraps an Android View as a node whose current appearance is turned into resources for a remote
 * display. generateResources reads the view's background in the unpressed state and, for clickable
 * views, in the pressed state. It asks the resource provider for box, image and touch-control
 * resources and appends their cids to the caller's list. The mIsDirty flag decides whether
 * resources are rebuilt or the cids cached from an earlier build are reused; layout changes and
 * the invalidate methods set it, and markAsClean clears it. Touch-update requests travel up the
 * mParent chain, while hierarchy methods such as remove and indexOf do nothing at this level.
 */
package com.velnenor.smartconnect.hostapp.costanza.uicontrol;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.res.ImageResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.touch.ClickProcessor;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.control.InputDelegator;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.util.TransparencyChecker;
import com.velnenor.smartconnect.hostapp.util.UIUtils;

import java.util.List;

public class UiControl implements View.OnLayoutChangeListener {
    /**
     * -1 is also View.NO_ID, so a view without an id matches the same value as a control built
     * with no view at all.
     */
    protected static final int NO_VIEW_ID = -1;

    protected static final int NO_KEY = -1;

    /**
     * Starts true, so the first generateResources call always builds resources instead of reusing
     * the -1 cids below.
     */
    protected boolean mIsDirty = true;

    protected UiControl mParent;

    private int mViewId = NO_VIEW_ID;

    private int mKey = NO_KEY;

    /**
     * -1 means no background resource, and generateResources checks for it before re-adding the
     * cached cid.
     */
    private int mBackgroundCid = -1;

    private int mButtonCid = -1;

    /**
     * Pressed colour taken from a ColorDrawable pressed state; it stays 0 until one is seen and is
     * passed to the touch control either way.
     */
    private int mShortPressColor = 0;

    private int mShortPressCid = -1;

    protected View mView;

    private boolean mIsShortClickable;

    private boolean mIsLongClickable;

    private boolean mIsUpdatable = false;

    /**
     * Integer.MAX_VALUE until setUpdateInterval is called; the UPDATE_INTERVAL constants below are
     * in milliseconds.
     */
    private int mUpdateInterval = Integer.MAX_VALUE;

    protected Rect mRect;

    private InvalidateListener mInvalidateListener;

    private final ClickProcessor mClickProcessor;

    protected boolean mTouchUpdateNeededFlag;

    protected boolean mTouchResourcesEnabled = true;

    private ImageResourceProvider.TargetColorMode mTargetColorMode = ImageResourceProvider.TargetColorMode.Color16Bit;
    private WidgetControl.AccessoryState mTargetState = WidgetControl.AccessoryState.DefaultOnline;

    public static final int UPDATE_INTERVAL_SECOND = 1000;
    public static final int UPDATE_INTERVAL_MINUTE = 60000;

    protected boolean mIsSecondlyUpdatesAllowedInLpMode;

    /**
     * Clickability, id and rectangle are read from the view once, here, so later changes to the
     * view's clickable flags are not picked up. Only updatable controls register for layout
     * changes; the others keep this first rectangle until invalidate(View) recomputes it.
     */
    public UiControl(View view, boolean updateable) {

        mIsUpdatable = updateable;
        if (view != null) {
            mView = view;
            mViewId = view.getId();
            mIsShortClickable = view.isClickable();
            mIsLongClickable = view.isLongClickable();
            mRect = extractRectangle(view);

            if (mIsUpdatable) {
                view.addOnLayoutChangeListener(this);
            }
        }
        // With a null view both click flags stay false, so no ClickProcessor is created and
        // mClickProcessor is left null.
        if (isClickable()) {
            mClickProcessor = new ClickProcessor(view);
        } else {
            mClickProcessor = null;
        }

    }

    /**
     * No view and not updatable, so mRect stays null and getRectangle returns null.
     */
    public UiControl() {
        this(null, false);
    }

    protected ImageResourceProvider.TargetColorMode getTargetColorMode() {
        return mTargetColorMode;
    }

    protected void setTargetColorMode(ImageResourceProvider.TargetColorMode targetColorMode) {
        this.mTargetColorMode = targetColorMode;
    }

    protected WidgetControl.AccessoryState getTargetState() {
        return mTargetState;
    }

    protected void setTargetState(WidgetControl.AccessoryState accState) {
        this.mTargetState = accState;
    }

    /**
     * Bounds in absolute coordinates with exclusive right and bottom: a 50x30 view at absolute
     * (10, 20) gives (10, 20, 60, 50).
     */
    private Rect extractRectangle(View view) {
        return new Rect(UIUtils.getAbsoluteLeft(view), UIUtils.getAbsoluteTop(view),
                UIUtils.getAbsoluteLeft(view) + view.getWidth(), UIUtils.getAbsoluteTop(view)
                        + view.getHeight());
    }

    protected void setKey(int key) {
        this.mKey = key;
    }

    protected void setUpdateInterval(int updateInterval) {
        this.mUpdateInterval = updateInterval;
    }

    public int getUpdateInterval() {
        return mUpdateInterval;
    }

    /**
     * The dirty flag is not cleared here; callers do that through markAsClean. On a clean call
     * only the cached button and background cids are re-added, in that order, while a dirty build
     * adds the background cid first.
     */
    protected void generateResources(CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreens) {
        if (mIsDirty) {
            if (mView != null) {
                Drawable background = mView.getBackground();
                if (background != null) {
                    // An empty state set selects the drawable's default look, so getCurrent
                    // returns the unpressed image of a state-list background.
                    int[] stateSetUnpressed = new int[0];
                    background.setState(stateSetUnpressed);
                    generateBackgroundResources(
                            resProvider,
                            newResources,
                            cids,
                            background.getCurrent(),
                            mView);
                }

                // The touch control is built only when a view exists; generateTouchControl repeats
                // the dirty check itself.
                generateTouchControl(resProvider, newResources, cids, subScreens);
            }
        } else {
            if (mButtonCid != -1) {
                cids.add(mButtonCid);
            }
            if (mBackgroundCid != -1) {
                cids.add(mBackgroundCid);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append(' ');
        toString(sb, 1);
        sb.append("\n}");

        return sb.toString();
    }

    /**
     * level is the nesting depth for subclasses that print children; this base version only
     * appends the class name.
     */
    public void toString(StringBuilder sb, int level) {
        sb.append(this.getClass().getSimpleName());
    }

    /**
     * When touch resources are disabled nothing is added, not even a cached cid. When the control
     * is clean or not clickable, only the previous mButtonCid is re-added, and only if it is not
     * -1.
     */
    protected void generateTouchControl(
            CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            List<ResourceSubCid> subScreens) {

        if (mTouchResourcesEnabled) {
            if(Dbg.v()){
                Dbg.v("Creating touch control for %s.", this);
            }
            if (mIsDirty && isClickable()) {
                if (mView != null) {
                    Drawable background = mView.getBackground();
                    if (background != null) {
                        // The pressed state makes getCurrent return the pressed drawable; for a
                        // plain ColorDrawable it returns the same colour as the background.
                        int[] stateSetPressed = new int[] {
                            android.R.attr.state_pressed
                        };
                        background.setState(stateSetPressed);
                        generatePressedStateResources(
                                resProvider,
                                newResources,
                                cids,
                                background.getCurrent(),
                                mView,
                                subScreens);
                    }
                }

                // The pressed colour and pressed cid are each passed twice. The resulting cid is
                // kept so that findUiControlByKey can match it and clean builds can reuse it.
                mButtonCid = resProvider.getTouchResourceControl(newResources,
                        getRectangle(),
                        mIsShortClickable,
                        mIsLongClickable,
                        mViewId,
                        mShortPressColor,
                        mShortPressColor,
                        mShortPressCid,
                        mShortPressCid);

                // Marks this control and every ancestor as needing a touch update.
                scheduleTouchUpdate();
            }
            if (mButtonCid != -1) {
                cids.add(mButtonCid);
            }
        }
    }

    protected boolean isClickable() {
        return mIsShortClickable || mIsLongClickable;
    }

    /**
     * Three sources are tried in order: a colour becomes a box with equal outline and fill over
     * the view's bounds; a bitmap becomes an image scaled exactly to the view size; otherwise a
     * LayoutData tag is scaled and used. If none applies, the background cid is reset to -1 and
     * nothing is added.
     */
    private void generateBackgroundResources(
            CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            Drawable background,
            View view) {
        if (Dbg.v()) {
            Dbg.v("Creating background node: %s.", background);
        }
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            // Bounds are taken from the view's current position instead of the cached mRect.
            Rect r = new Rect();
            r.left = UIUtils.getAbsoluteLeft(view);
            r.right = r.left + view.getWidth();
            r.top = UIUtils.getAbsoluteTop(view);
            r.bottom = r.top + view.getHeight();

            mBackgroundCid = resProvider.getBox(newResources, color, color, r);
        } else if (background instanceof BitmapDrawable) {
            LayoutData layoutData = new LayoutData();
            layoutData.setData(((BitmapDrawable) background).getBitmap());
            layoutData.setTargetSize(
                    view.getWidth(),
                    view.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            mBackgroundCid = resProvider.getImage(newResources, layoutData, mTargetColorMode);
        } else if (view.getTag() instanceof LayoutData) {
            // The tag object itself is changed by setTargetSize, so its target size stays at this
            // view's size afterwards.
            LayoutData layoutData = (LayoutData) view.getTag();
            layoutData.setTargetSize(
                    view.getWidth(),
                    view.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            mBackgroundCid = resProvider.getImage(newResources, layoutData, mTargetColorMode);
        } else {
            mBackgroundCid = -1;
        }

        if (mBackgroundCid != -1) {
            cids.add(mBackgroundCid);
        }
    }

    /**
     * A colour only sets mShortPressColor and adds no resource; a bitmap or LayoutData tag sets
     * mShortPressCid to a new image. When no case matches, mShortPressCid keeps whatever value an
     * earlier call gave it.
     */
    private void generatePressedStateResources(
            CostanzaResourceProvider resProvider,
            List<CostanzaResource> newResources,
            List<Integer> cids,
            Drawable background,
            View view,
            List<ResourceSubCid> subScreens) {
        if (Dbg.v()) {
            Dbg.v("Creating pressed state resources: %s.", background);
        }
        if (background instanceof ColorDrawable) {
            mShortPressColor = ((ColorDrawable) background).getColor();
        } else if (background instanceof BitmapDrawable) {
            LayoutData layoutData = new LayoutData();
            layoutData.setData(((BitmapDrawable) background).getBitmap());
            layoutData.setTargetSize(
                    view.getWidth(),
                    view.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            mShortPressCid = resProvider.getImage(newResources, layoutData, mTargetColorMode);
        } else if (view.getTag() instanceof LayoutData) {
            LayoutData layoutData = (LayoutData) view.getTag();
            layoutData.setTargetSize(
                    view.getWidth(),
                    view.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            mShortPressCid = resProvider.getImage(newResources, layoutData, mTargetColorMode);
        }

        // The sub-screen spans the whole control in local, inclusive coordinates: a 50x30
        // rectangle gives the box 0,0 to 49,29. Its opacity is decided from the pressed drawable.
        if (mShortPressCid != -1) {
            Rect rect = getRectangle();
            ResourceSubCid subCid = new ResourceSubCid();
            subCid.setScreenBoxLeft(0);
            subCid.setScreenBoxTop(0);
            subCid.setScreenBoxRight(rect.width() - 1);
            subCid.setScreenBoxBottom(rect.height() - 1);
            subCid.setScreenOpaque(TransparencyChecker.isDrawableOpaque(background));
            subCid.setResourceCid(mShortPressCid);
            subScreens.add(subCid);
        }
    }

    /**
     * Registered only for updatable controls. A move or resize marks the control dirty and
     * refreshes mRect but does not notify the invalidate listener.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {

        if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
            mIsDirty = true;
            mRect = extractRectangle(v);
        }

    }

    public void refreshView(View updatedView) {

    }

    /**
     * This leaf matches only itself; containers holding children would need to search further.
     */
    public UiControl findUiControlByViewId(int viewId) {
        if (mViewId != viewId) {
            return null;
        }
        return this;
    }

    /**
     * Matches either the key set through setKey or the cid of the touch control built for this
     * view.
     */
    public UiControl findUiControlByKey(int key) {
        if (mKey != key && mButtonCid != key) {
            return null;
        }
        return this;
    }

    protected int getViewId() {
        return mViewId;
    }

    /**
     * Always -1, since this control holds no children.
     */
    public int indexOf(UiControl uiControl) {
        return -1;
    }

    public UiControl parent() {
        return mParent;
    }

    protected void connectTouchProcessors(AefEventListener aefEventListener) {
        if (mClickProcessor != null) {
            mClickProcessor.setAefEventListener(aefEventListener);
        }
    }

    protected InputDelegator.TouchProcessor getTouchProcessor() {
        return mClickProcessor;
    }

    protected InvalidateListener getInvalidateListener() {
        return mInvalidateListener;
    }

    public void setInvalidateListener(InvalidateListener listener) {
        mInvalidateListener = listener;
    }

    /**
     * Refreshes the rectangle from the given view before marking dirty, so the next build uses the
     * new bounds.
     */
    protected void invalidate(View view) {
        mRect = extractRectangle(view);
        invalidate();
    }

    protected void invalidate() {
        invalidate(true);
    }

    /**
     * With dirty false the listener is still told, but the next generateResources reuses the
     * cached cids.
     */
    protected void invalidate(boolean dirty) {
        if (dirty) {
            mIsDirty = true;
        }
        notifyInvalidateListener();
    }

    private void notifyInvalidateListener() {
        if (mInvalidateListener != null) {
            mInvalidateListener.onInvalidate(this);
        }
    }

    protected void markAsClean() {
        this.mIsDirty = false;
    }

    public Rect getRectangle() {
        return mRect;
    }

    /**
     * A pending touch update is pushed to the parent before detaching, so the ancestors still
     * rebuild their touch data. remove does nothing at this level.
     */
    protected void removeFromParent() {
        UiControl parent = getParent();
        if (parent != null) {
            if (isTouchUpdateNeeded()) {
                parent.scheduleTouchUpdate();
            }
            parent.remove(this);
        }
    }

    protected UiControl getParent() {
        return mParent;
    }

    public void remove(UiControl uiControl) {

    }

    /**
     * Only the class's simple name is fed to the digester, so any two controls of the same class
     * give the same hint here.
     */
    public void getHierarchicalHint(ResourceDigester digester) {
        digester.update(getClass().getSimpleName());
    }

    protected boolean isTouchLockAppropriate() {
        return true;
    }

    protected boolean isTouchUpdateNeeded() {
        return mTouchUpdateNeededFlag;
    }

    /**
     * Sets the flag on this control and on every ancestor up to the root; nothing in this class
     * clears it again.
     */
    protected void scheduleTouchUpdate() {
        mTouchUpdateNeededFlag = true;
        UiControl parent = getParent();
        if (parent != null) {
            parent.scheduleTouchUpdate();
        }
    }

    /**
     * After this call generateTouchControl adds neither new touch resources nor the cached button
     * cid.
     */
    public void disableTouchResources() {
        mTouchResourcesEnabled = false;
    }

    public int getBackgroundCid() {
        return mBackgroundCid;
    }

    public void allowUpdatesEverySecondInLowPowerMode(boolean allow) {
        mIsSecondlyUpdatesAllowedInLpMode = allow;
    }

    /**
     * Called through notifyInvalidateListener whenever one of the invalidate methods runs.
     */
    public interface InvalidateListener {
        public void onInvalidate(UiControl uiControl);
    }
}
