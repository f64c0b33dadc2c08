/*
 * Builds protocol ResourceControl resources that describe touch areas on screen: press detection,
 * four-way swipe, swipe lists and menus. Each public getter pairs a hasher, which digests the
 * values that identify the control, with a creator, which builds the resource. It hands both, with
 * the caller's output list, to the inherited reuseResource or replaceResource and returns whatever
 * int that call returns. Creators share ControlResourceCreator, which turns the Rect into a touch
 * box and attaches the touch action. Hashers share ControlResourceHasher, which digests the rect,
 * a key and the hasher's class name. The list and menu creators also record the CIDs they point at
 * in the CidReferenceTracker.
 */
package com.velnenor.smartconnect.hostapp.costanza.res;

import android.graphics.Rect;

import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceCache;
import com.velnenor.smartconnect.hostapp.costanza.db.ResourceDigester;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.ListControl;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionListAdapter;
import com.velnenor.smartconnect.hostapp.extensions.control.ListWindow;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchAction;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionInformApplication;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeInformApplication;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeToNewScreen;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;

import java.util.List;

/**
 * Class that creates/provides resources that are for UI controls, i.e. touch etc.
 */
public class ControlResourceProvider extends BaseResourceProvider {

    /**
     * Offset from a list control's resource id to the CID of the list's default item.
     */
    public static final int LIST_CID_RANGE_DEFAULT_ITEM_INDEX = 1;

    /**
     * Offset from a list control's resource id to its first item CID; the items then run on
     * consecutive CIDs up to the last one.
     */
    public static final int LIST_CID_RANGE_FIRST_ITEM_INDEX = 2;

    public static final int LIST_MAX_ITEM_COUNT = 1000;

    public ControlResourceProvider(final String threadName, final ResourceCache resCache,
            final CidProvider cidProvider, final CidReferenceTracker cidRefTracker) {
        super(threadName, resCache, cidProvider, cidRefTracker);
    }

    /**
     * The hash covers only rect and eventId, so two calls that differ just in press flags, colors
     * or default CIDs give the same digest; those values are read only by the creator when a
     * resource is built.
     */
    public int getTouchResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect, final boolean detectShortPress, final boolean detectLongPress,
            final int eventId, final int shortPressColor, final int longPressColor,
            final int shortPressDefaultCid, final int longPressDefaultCid) {
        final TouchResourceHasher hasher = new TouchResourceHasher(rect, eventId);
        final TouchResourceCreator creator = new TouchResourceCreator(rect, detectShortPress,
                detectLongPress, shortPressColor, longPressColor, shortPressDefaultCid,
                longPressDefaultCid);
        return reuseResource(resourcesOutput, hasher, creator);
    }

    /**
     * A swipe control is identified by its rect alone, because its hasher always uses the key -1.
     */
    public int getSwipeResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect) {
        return reuseResource(resourcesOutput, new SwipeResourceHasher(rect),
                new SwipeResourceCreator(rect));
    }

    /**
     * The layout id serves as the hash key and the item count is digested too, so a change in
     * rect, layout or item count gives a different digest; the pair goes to replaceResource, not
     * reuseResource.
     */
    public int getListResourceControl(final List<CostanzaResource> resourcesOutput,
            final ListControl listControl) {
        final Rect rect = listControl.getRectangle();
        final ListResourceHasher hasher = new ListResourceHasher(rect, listControl.getXmlLayoutId(),
                listControl.getItemCount());
        final ListResourceCreator creator = new ListResourceCreator(rect, listControl);
        return replaceResource(resourcesOutput, hasher, creator);
    }

    /**
     * The offline flag is digested but never put in the resource, while the slide effect goes into
     * the resource but not the digest.
     */
    public int reuseMenuResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect, final List<Integer> cids, final boolean slideEffectEnabled,
            final boolean offline) {
        return reuseResource(resourcesOutput, new MenuResourceHasher(rect, cids, offline),
                new MenuResourceCreator(rect, cids, slideEffectEnabled));
    }

    /**
     * Builds the same hasher and creator as reuseMenuResourceControl and differs only in calling
     * replaceResource.
     */
    public int replaceMenuResourceControl(final List<CostanzaResource> resourcesOutput,
            final Rect rect, final List<Integer> cids, final boolean slideEffectEnabled,
            final boolean offline) {
        return replaceResource(resourcesOutput, new MenuResourceHasher(rect, cids, offline),
                new MenuResourceCreator(rect, cids, slideEffectEnabled));
    }

    /**
     * Class used to create a ResourceControl
     */
    private abstract static class ControlResourceCreator
            extends BaseResourceProvider.BaseResourceCreator {
        protected final Rect mRect;

        public ControlResourceCreator(final Rect rect) {
            super();
            mRect = rect;
        }

        @Override
        public CostanzaResource createResource(final int resourceId,
                final CidReferenceTracker cidRefTracker) {
            return createResource(resourceId, mRect, cidRefTracker);
        }

        /**
         * An Android Rect has exclusive right and bottom edges, while the touch box takes
         * inclusive corners, hence the -1; for example Rect(10, 20, 110, 60) gives a box from (10,
         * 20) to (109, 59).
         */
        protected ResourceControl createResourceControl(final int resourceId, final Rect rect,
                final ResourceTouchAction touchAction) {
            return createResourceControl(resourceId, rect.left, rect.top, rect.right - 1,
                    rect.bottom - 1, touchAction);
        }

        protected ResourceControl createResourceControl(final int resourceId, final int left,
                final int top, final int right, final int bottom,
                final ResourceTouchAction touchAction) {
            // Only the online touch action is set here; subclasses supply the action already
            // configured.
            final ResourceControl rc = new ResourceControl(resourceId, -1);
            rc.setTouchBoxLeft(left);
            rc.setTouchBoxTop(top);
            rc.setTouchBoxRight(right);
            rc.setTouchBoxBottom(bottom);
            rc.setOnlineTouchAction(touchAction);
            return rc;
        }

        protected abstract CostanzaResource createResource(int resourceId, Rect rect,
                CidReferenceTracker cidRefTracker);

    }

    private class MenuResourceHasher extends ControlResourceHasher {

        private final List<Integer> mCids;

        private final boolean mOffline;

        public MenuResourceHasher(final Rect rect, final List<Integer> cids,
                final boolean offline) {
            // Menus use the fixed key -1, so the CID list and offline flag are what tell two menus
            // with the same rect apart.
            super(rect, -1);
            mCids = cids;
            mOffline = offline;
        }

        @Override
        protected void feedDigester(final ResourceDigester digester) {
            super.feedDigester(digester);
            digester.update(mCids);
            digester.update(mOffline);
        }

    }

    private static class MenuResourceCreator extends ControlResourceCreator {

        private final List<Integer> mCids;

        private final boolean mIsSlideEffectEnabled;

        public MenuResourceCreator(final Rect rect, final List<Integer> cids,
                final boolean isSlideEffectEnabled) {
            super(rect);
            mCids = cids;
            mIsSlideEffectEnabled = isSlideEffectEnabled;
        }

        @Override
        public CostanzaResource createResource(final int resourceId, final Rect rect,
                final CidReferenceTracker cidRefTracker) {
            final ResourceTouchActionMenu ta = new ResourceTouchActionMenu();
            ta.setStartVisible(true);
            ta.setUseSlideEffect(mIsSlideEffectEnabled);
            ta.setKey(resourceId);
            // The screens array follows mCids in list order, so the menu's screen order is the
            // caller's order.
            ta.setScreens(ArrayUtils.intArrayFromList(mCids));
            // Records that this menu resource refers to every CID in mCids.
            cidRefTracker.put(resourceId, mCids);
            return createResourceControl(resourceId, rect, ta);
        }

    }

    private class ListResourceHasher extends ControlResourceHasher {

        private final int mMaxItems;

        public ListResourceHasher(final Rect rect, final int layoutId, final int maxItems) {
            super(rect, layoutId);
            mMaxItems = maxItems;
        }

        @Override
        protected void feedDigester(final ResourceDigester digester) {
            super.feedDigester(digester);
            // The item count is digested after the base fields, so lists of the same rect and
            // layout but different lengths get different digests.
            digester.update(mMaxItems);
        }

    }

    private static class ListResourceCreator extends ControlResourceCreator {

        private final boolean mIsHorizontalList;

        private final ExtensionListAdapter mAdapter;

        private final int mRequiredNofCids;

        private final boolean mKeepCurrentIndex;

        public ListResourceCreator(final Rect rect, final ListControl listControl) {
            super(rect);
            mIsHorizontalList = listControl.isHorizontal();
            mAdapter = listControl.getAdapter();
            // The item count is rounded up to a size bucket and 2 is added; for example 250 items
            // gives 500 + 2 = 502 CIDs requested.
            mRequiredNofCids = getRequiredNofCids(listControl.getItemCount()) + 2;
            mKeepCurrentIndex = listControl.keepCurrentIndex();
        }

        /**
         * Buckets: under 100 gives 100, under 500 gives 500, under 1000 gives 1000, under 10000
         * gives 10000, anything larger gives 100000; exactly 100 gives 500 and a negative count
         * gives 100.
         */
        private int getRequiredNofCids(final int listCount) {
            if (listCount < 100) {
                return 100;
            } else if (listCount < 500) {
                return 500;
            } else if (listCount < 1000) {
                return 1000;
            } else if (listCount < 10000) {
                return 10000;
            }
            return 100000;
        }

        /**
         * Lists ask the provider for a range of mRequiredNofCids instead of a single CID, so the
         * item CIDs can be derived from the resource id by fixed offsets.
         */
        @Override
        public int getCid(final CidProvider cidProvider) {
            return cidProvider.getCidRange(mRequiredNofCids);
        }

        @Override
        public CostanzaResource createResource(final int resourceId, final Rect rect,
                final CidReferenceTracker cidRefTracker) {
            ResourceControl rc = null;
            final ListWindow window;
            final int defaultChildCid;
            final int firstChildCid;
            final int lastChildCid;

            // Returns null when there is no adapter or its active window is EmptyWindow; window is
            // assigned only after the adapter null check passes.
            if (mAdapter != null
                    && (window = mAdapter.getActiveWindow()) != ListWindow.EmptyWindow) {
                final ResourceTouchActionSwipeToNewScreen ta =
                        new ResourceTouchActionSwipeToNewScreen();
                // Horizontal lists swipe whole screens sideways and align them to the centre;
                // vertical lists swipe up and down and align them to the top.
                if (mIsHorizontalList) {
                    ta.setScreenAlignType(ResourceTouchActionSwipeToNewScreen.SCREEN_ALIGN_TYPE_CENTER);
                    ta.setSwipeScreenType(ResourceTouchActionSwipeToNewScreen.SWIPE_SCREEN_TYPE_WHOLE_SCREEN_HORIZONTAL);
                } else {
                    ta.setScreenAlignType(ResourceTouchActionSwipeToNewScreen.SCREEN_ALIGN_TYPE_TOP);
                    ta.setSwipeScreenType(ResourceTouchActionSwipeToNewScreen.SWIPE_SCREEN_TYPE_WHOLE_SCREEN_VERTICAL);
                }
                ta.setTransitionType(ResourceTouchActionSwipeToNewScreen.TRANSITION_TYPE_FOLLOW_FINGER);
                ta.setScreenElementPressType(ResourceTouchActionSwipeToNewScreen.SCREEN_ELEMENT_PRESS_TYPE_ACTIVE);
                ta.setDetectScreenElementShortPress(true);
                ta.setDetectScreenElementLongPress(true);
                ta.setScreenElementBlockingPress(false);
                // The list opens at the adapter's current selection.
                ta.setStartIndex(mAdapter.getSelection());
                ta.setTouchCidActivated(0);
                ta.setTapAction(ResourceTouchAction.TAP_ACTION_NO_TAP);
                ta.setTouchAction(ResourceTouchAction.TOUCH_ACTION_SWIPE_TO_NEW_SCREEN_EXTENDED);
                ta.setTransitionConfirmation(ResourceTouchActionSwipeToNewScreen.TRANSITION_CONFIRMATION_NOT_REQUIRED);
                ta.setListId(0);
                ta.setParentListId(2);
                ta.setKey(resourceId);
                ta.setKeepCurrentIndex(mKeepCurrentIndex);
                // Worked example: with resourceId 0x1000 and an adapter count of 5, the default
                // item is 0x1001, the first 0x1002 and the last 0x1002 + 5 - 1 = 0x1006; a count
                // of 0 makes the last one less than the first.
                defaultChildCid = resourceId + LIST_CID_RANGE_DEFAULT_ITEM_INDEX;
                firstChildCid = resourceId + LIST_CID_RANGE_FIRST_ITEM_INDEX;
                lastChildCid = firstChildCid + mAdapter.getCount() - 1;
                ta.setDefaultItem(defaultChildCid);
                ta.setScreens(new int[] {firstChildCid, lastChildCid});
                // Records this list's references from the default child CID through the last child
                // CID.
                cidRefTracker.put(resourceId, defaultChildCid, lastChildCid);
                rc = createResourceControl(resourceId, rect, ta);
            }
            return rc;
        }

    }

    private static class SwipeResourceCreator extends ControlResourceCreator {

        public SwipeResourceCreator(final Rect rect) {
            super(rect);
        }

        @Override
        public CostanzaResource createResource(final int resourceId, final Rect rect,
                final CidReferenceTracker cidRefTracker) {
            final ResourceTouchActionSwipeInformApplication ta =
                    new ResourceTouchActionSwipeInformApplication();
            ta.setTouchAction(ResourceTouchAction.TOUCH_ACTION_SWIPE_INFORM_APPLICATION_ONLINE_EXTENDED);
            ta.setSwipeApplicationType(ResourceTouchActionSwipeInformApplication.SWIPE_APPLICATION_TYPE_4_WAY);
            ta.setTouchCidActivated(0);
            ta.setTapAction(ResourceTouchAction.TAP_ACTION_NO_TAP);
            // Swipe actions use the fixed key -1, whereas the touch and list creators key the
            // action with the resource id.
            ta.setKey(-1);
            return createResourceControl(resourceId, rect, ta);
        }

    }

    private static class TouchResourceCreator extends ControlResourceCreator {

        private final boolean mIsShortClickable;

        private final boolean mIsLongClickable;

        private final int mShortPressColor;

        private final int mLongPressColor;

        private final int mShortPressCid;

        private final int mLongPressCid;

        public TouchResourceCreator(final Rect rect, final boolean shortClickable,
                final boolean isLongClickable, final int shortPressColor,
                final int longPressColor, final int shortPressDefaultCid,
                final int longPressdefaultCid) {
            super(rect);
            mIsShortClickable = shortClickable;
            mIsLongClickable = isLongClickable;
            mShortPressColor = shortPressColor;
            mLongPressColor = longPressColor;
            mShortPressCid = shortPressDefaultCid;
            mLongPressCid = longPressdefaultCid;
        }

        @Override
        public CostanzaResource createResource(final int resourceId, final Rect rect,
                final CidReferenceTracker cidRefTracker) {
            final ResourceTouchActionInformApplication ta =
                    new ResourceTouchActionInformApplication();
            ta.setDetectShortPress(mIsShortClickable);
            ta.setDetectLongPress(mIsLongClickable);
            ta.setShortPressColor(mShortPressColor);
            ta.setLongPressColor(mLongPressColor);
            ta.setShortPressCid(mShortPressCid);
            ta.setLongPressCid(mLongPressCid);
            ta.setTouchCidActivated(0);
            ta.setTapAction(ResourceTouchAction.TAP_ACTION_NO_TAP);
            ta.setTouchAction(ResourceTouchAction.TOUCH_ACTION_INFORM_APPLICATION_EXTENDED);
            ta.setKey(resourceId);
            return createResourceControl(resourceId, rect, ta);
        }
    }

    /**
     * The event id is the key, so touch areas with the same rect but different events get
     * different digests.
     */
    private class TouchResourceHasher extends ControlResourceHasher {
        public TouchResourceHasher(final Rect rect, final int eventId) {
            super(rect, eventId);
        }
    }

    /**
     * Swipe and menu hashers both use key -1; only the class name digested in feedDigester tells
     * them apart for an equal rect.
     */
    private class SwipeResourceHasher extends ControlResourceHasher {
        public SwipeResourceHasher(final Rect rect) {
            super(rect, -1);
        }
    }

    /**
     * Hasher for the ControlResourceHasher classes.
     */
    private abstract class ControlResourceHasher extends BaseResourceProvider.BaseResourceHasher {

        protected final Rect mRect;

        private final int mKey;

        public ControlResourceHasher(final Rect rect, final int key) {
            super();
            mRect = rect;
            mKey = key;
        }

        @Override
        protected void feedDigester(final ResourceDigester digester) {
            // Both the resource type name and the concrete hasher's class name go in first, so
            // different control kinds never share a digest for equal rect and key; subclasses
            // append their own fields after calling this.
            digester.update(ResourceControl.class.getSimpleName().getBytes());
            digester.update(getClass().getSimpleName().getBytes());
            digester.update(mRect.left);
            digester.update(mRect.top);
            digester.update(mRect.right);
            digester.update(mRect.bottom);
            digester.update(mKey);
        }
    }
}
