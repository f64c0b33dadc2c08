package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionListAdapter;
import com.velnenor.smartconnect.hostapp.extensions.control.ListWindow;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.ResourceAnimation;
import com.velnenor.smartconnect.hostapp.protocol.ResourceAnimationFrame;
import com.velnenor.smartconnect.hostapp.protocol.ResourceBox;
import com.velnenor.smartconnect.hostapp.protocol.ResourceControl;
import com.velnenor.smartconnect.hostapp.protocol.ResourceMasterScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourcePositionShifter;
import com.velnenor.smartconnect.hostapp.protocol.ResourceScreen;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSubCid;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchAction;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionInformApplication;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionMenu;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeInformApplication;
import com.velnenor.smartconnect.hostapp.protocol.ResourceTouchActionSwipeToNewScreen;
import com.velnenor.smartconnect.hostapp.util.UIUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * A class for creating costanza resources from Android views. This class depends on a cid provider.
 * It also depends on the message provider for the same reason.
 */
public class ResourceBuilder {

    /**
     * The sync manager responsible for caching resources.
     */
    private final SyncManager mSyncManager;

    /**
     * The associated cid provider.
     */
    private final CidProvider mCidProvider;

    /**
     * The associated message id provider.
     */
    private final MessageIdProvider mMessageIdProvider;

    /**
     * The resource context that will be used in different ways.
     */
    private final Context mContext;

    /**
     * A mapping between adapter view id's and their respective messages.
     */
    private final Hashtable<Integer, Node> mNodeMap;

    /**
     * Caches menu sub cid associated with a specific screen cid.
     */
    private final HashMap<Integer, ResourceSubCid> mMenuSubCidCache = new HashMap<Integer, ResourceSubCid>();

    /**
     * Constructor that associates this lifecycle manager with a cid provider and a message
     * provider. The context is needed to convert dimensions between dp and pixels.
     *
     * @param mContextActivityKey
     *            is the context used by the hosting application.
     * @param cidProvider
     *            is the cid provider associated with this lifecycle manger.
     * @param msgIdProvider
     *            is the message id provider associated with this lifecycle manager.
     */
    public ResourceBuilder(final Context mContextActivityKey, final CidProvider cidProvider,
            final MessageIdProvider msgIdProvider, final SyncManager syncManager) {
        mContext = mContextActivityKey;
        mCidProvider = cidProvider;
        mMessageIdProvider = msgIdProvider;
        mSyncManager = syncManager;
        mNodeMap = new Hashtable<Integer, Node>();
    }

    /**
     * Creates a {@link ResourceControl} that is associated with the specified touch action.
     *
     * @param view
     *            the {@link View} to associate a resource control with.
     * @param touchAction
     *            the touch action to associate with the resource control.
     * @param left
     *            the left position of the resource control associated with a view.
     * @param top
     *            the top position.
     * @param right
     *            the right position.
     * @param bottom
     *            the bottom position.
     * @return a node containing both the touch action and the resource.
     */
    private Node createResourceControlNode(final View view, final ResourceTouchAction touchAction,
            final int left, final int top, final int right, final int bottom) {
        // Resources are built with cid and message id -1. Only the instance returned by cache is
        // used afterwards, since that is the one whose cid is read.
        ResourceControl rc =
                (ResourceControl) mSyncManager.cache(
                        createResourceControl(
                                left, top, right, bottom, touchAction));
        Node touchNode = new Node();

        touchNode.data = rc;
        touchNode.view = view;

        Dbg.d("Associated view=%s viewId=%d => touchNode=%s", view.getClass().getSimpleName(),
                touchAction.getKey(), touchNode);

        // One node is kept per key, and a later node with the same key replaces the earlier one.
        // Swipe nodes all use key -1, so only the most recent swipe node stays reachable.
        mNodeMap.put(touchAction.getKey(), touchNode);
        return touchNode;
    }

    /**
     * Creates a {@link ResourceControl} that is associated with the specified touch action.
     *
     * @param view
     *            the {@link View} to associate a resource control with.
     * @param touchAction
     *            the touch action to associate with the resource control.
     * @return a Node containing both the touch action and the resource control.
     */
    private Node createResourceControlNode(final View view, final ResourceTouchAction touchAction) {
        // Bounds are inclusive, hence the -1. A view at left 10 with width 100 covers x = 10..109.
        return createResourceControlNode(view, touchAction, UIUtils.getAbsoluteLeft(view),
                UIUtils.getAbsoluteTop(view),
                UIUtils.getAbsoluteLeft(view) + view.getWidth() - 1,
                UIUtils.getAbsoluteTop(view) + view.getHeight() - 1);
    }

    /**
     * Creates a {@link ResourceControl} from a {@link ResourceTouchAction} and computes the
     * boundaries for which specified touch actions are activated.
     *
     * @param left
     *            the left position of the listening area.
     * @param top
     *            the top position.
     * @param right
     *            the right position.
     * @param bottom
     *            the bottom position.
     * @param touchAction
     *            is the associated task that is executed when pressed.
     * @return a {@link ResourceControl} associated with a touch action.
     */
    private ResourceControl createResourceControl(final int left, final int top, final int right,
            final int bottom,
            final ResourceTouchAction touchAction) {
        // Cid and message id stay -1 until the control is cached.
        final ResourceControl rc = new ResourceControl(-1, -1);

        rc.setTouchBoxLeft(left);
        rc.setTouchBoxTop(top);
        rc.setTouchBoxRight(right);
        rc.setTouchBoxBottom(bottom);

        rc.setOnlineTouchAction(touchAction);

        return rc;
    }

    /**
     * Creates a single touch node. This is independent of basically all data that are set in the
     * touch action.
     *
     * @param view
     *            is the view that will react to the touch.
     * @return the created node.
     */
    public Node createTouchResourceControlNode(final View view) {
        ResourceTouchActionInformApplication touchAction = new ResourceTouchActionInformApplication();
        // Short and long press detection follow the view's own clickable flags.
        touchAction.setDetectShortPress(view.isClickable());
        touchAction.setDetectLongPress(view.isLongClickable());
        touchAction.setTouchCidActivated(0);
        touchAction.setTapAction(0);
        touchAction.setTouchAction(0);
        // The view id is the key under which getControlNodeByKey finds this node.
        touchAction.setKey(view.getId());
        return createResourceControlNode(view, touchAction);
    }

    /**
     * Creates a swipe control covering the view, registered under key -1. Later swipe nodes
     * replace it in the node map.
     */
    public Node createSwipeResourceControlNode(final View view) {
        ResourceTouchActionSwipeInformApplication swipeAction =
                new ResourceTouchActionSwipeInformApplication();
        swipeAction.setTouchAction(2);

        swipeAction.setSwipeApplicationType(2);
        swipeAction.setTouchCidActivated(0);
        swipeAction.setTapAction(0);
        // Every swipe node shares key -1, unlike touch nodes, which use the view id.
        swipeAction.setKey(-1);

        return createResourceControlNode(view, swipeAction);
    }

    /**
     * This method recursively converts the specified view into a message tree.
     *
     * @param resourceLayoutId
     *            is the layout id as defined in Android.
     * @param contentView
     *            is the view with all its children (instantiated from the resourceLayoutId).
     * @param layoutDataArray
     *            is an array of {@link LayoutData} objects.
     * @param resources
     *            is resources needed to convert down the bitmap.
     * @param layoutDataMap
     *            is filled with a mapping between view id's and layout cid's.
     * @param skipResourceScreen
     *            skip the creation of a {@link ResourceScreen}.
     * @return the new message node containing all resources associated with the view.
     */
    public Node createMessageTree(final int resourceLayoutId,
            final View contentView, final SparseArray<LayoutData> layoutDataArray,
            final Resources resources,
            final SparseIntArray layoutDataMap, final boolean skipResourceScreen) {
        // The root carries no view. Its data is set to a master screen below.
        Node root = new Node();

        // Create the main tree
        final Node tree = createMessageTree(contentView, resources, layoutDataMap);
        root.addChild(tree);

        // Find and set the master node together with its sub screens.
        ResourceMasterScreen m = createMasterScreen();
        root.data = m;
        // setupMasterScreen replaces root.data with a fresh master screen and new cids. The master
        // created above therefore stays in place only when skipResourceScreen is true.
        if (!skipResourceScreen) {
            setupMasterScreen(root);
        }
        return root;
    }

    /**
     * Replaces root.data with a new master screen. The master screen covers every node in the
     * tree, and its sub screens are gathered from the tree's screen nodes.
     */
    public void setupMasterScreen(Node root) {
        ResourceMasterScreen m;
        m = createMasterScreen();
        root.data = m;

        // Set the one and only master screen.
        final ResourceScreen screen = createResourceScreen(root.getViews());
        // The master's screen takes its cid and message id directly from the providers instead of
        // through cache.
        screen.setCid(mCidProvider.getNewCid());
        screen.setMessageId(mMessageIdProvider.getNewMessageId());
        m.setMaster(screen);
        m.setTouchUpdatable(true);

        // Set all the sub screens.
        List<ResourceScreen> screenViews = root.getScreenViews();
        List<ResourceSubCid> subScreens = new ArrayList<ResourceSubCid>(screenViews.size());
        for (ResourceScreen v : screenViews) {
            subScreens.add(v.getSubCidResource());
        }
        ResourceSubCid[] resources = new ResourceSubCid[subScreens.size()];
        // The array is sized exactly to the list, so toArray fills it in place.
        m.setScreens(subScreens.toArray(resources));

        Dbg.d("==== Created master screen master: %s", m.getMaster());
    }

    /**
     * Creates a master screen msg.
     *
     * @return the created screen msg.
     */
    private ResourceMasterScreen createMasterScreen() {
        ResourceMasterScreen m = new ResourceMasterScreen(
                mCidProvider.getNewCid(), mMessageIdProvider.getNewMessageId());
        // Only right and bottom are set. The screen box takes its extent from the translation's
        // bounds.
        m.setScreenBoxRight(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.rightX);
        m.setScreenBoxBottom(LayoutData.DeviceScreenTranslation.COSTANZA_TO_COSTANZA.bottomY);
        return m;
    }

    /**
     * Creates a {@link ResourceScreen} for a set of nodes with a valid cids.
     *
     * @param views
     *            is list of nodes associated with the screen.
     * @return the created ResourceScreen.
     */
    private ResourceScreen createResourceScreen(List<Node> views) {
        ResourceScreen m = new ResourceScreen(-1, -1);
        final int len = views.size();
        int[] cids = new int[len];

        if (Dbg.d()) {
            Dbg.d("Adding sub screen len: " + len);
        }

        // With no views, the screen gets an empty cid array.
        if (len > 0) {
            int i = 0;
            for (Node n : views) {
                if (n.data != null) {
                    // i advances even for nodes without data, so positions match the views list. A
                    // node lacking data leaves 0 in its slot.
                    cids[i] = n.data.getCid();
                } else {
                    if (Dbg.e()) {
                        Dbg.e("Node ViewMessage lacks data!");
                    }
                }
                i += 1;
            }
        }

        m.setCids(cids);

        return m;
    }

    /**
     * Insert a static image into the costanza framework. The image will be drawn to a new or an
     * existing {@link ResourceStaticImage} and associated with a {@link ResourcePositionShifter}.
     *
     * @param layoutData
     *            the {@link LayoutData} associated with the view we want to create an image node
     *            for and that should also be stored as a costanza resource.
     * @param view
     *            the view that the layoutData is associated with.
     * @param layoutDataMap
     *            is filled with a mapping between view id's and layout cid's.
     * @return the created node containing a {@link ResourcePositionShifter} and a
     *         {@link ResourceStaticImage} object.
     */
    private Node createStaticImageNode(final LayoutData layoutData, final View view,
            final SparseIntArray layoutDataMap) {
        int viewKey = Integer.valueOf(view.getId());

        // Insert or reuse a previously inserted image.
        int cid = mSyncManager.insertImageWithMostFitFormat(layoutData);
        if (-1 != cid) {
            // Here the view id is mapped to the image cid itself, not to the shifter. When no
            // image was inserted (-1), the map is left untouched.
            layoutDataMap.put(viewKey, cid);
            if (Dbg.v()) {
                Dbg.v("Reused image: 0x%08x.", cid);
            }
        }
        return createShifterNode(cid, UIUtils.getAbsoluteLeft(view),
                UIUtils.getAbsoluteTop(view));
    }

    /**
     * Creates a message tree for a full list of items. This means that a gallery will have all list
     * items/adapter view items inserted into the same node.
     *
     * @param adapterView
     *            the list/gallery view that is transformed into a {@link ListWindow}.
     * @param resources
     *            the resource environment that is needed to render a set of list items/gallery
     *            items into the message list.
     * @param layoutDataMap
     *            the local resource map to associate view id's with resource ids.
     * @return a ListNode that contains a node associated with a static view and a list that
     *         contains all list items. The ListNode has an associated ListWindow.
     */
    public ListNode createListMessageTree(final AdapterView adapterView, final Resources resources,
            final SparseIntArray layoutDataMap) {
        ExtensionListAdapter rawAdapter = (ExtensionListAdapter) adapterView.getAdapter();
        // A null adapter gives the empty window, and no items or screens are added. Any other
        // adapter type fails the cast above.
        ListWindow w = rawAdapter != null ? rawAdapter.getLatestWindow() : ListWindow.EmptyWindow;

        boolean isGallery = (adapterView instanceof Gallery) ? true : false;
        ResourceTouchActionSwipeToNewScreen swipeGalleryAction
            = new ResourceTouchActionSwipeToNewScreen();

        if (isGallery) {
            swipeGalleryAction.setScreenAlignType(1);
            swipeGalleryAction.setSwipeScreenType(4);
        } else {
            swipeGalleryAction.setScreenAlignType(0);
            swipeGalleryAction.setSwipeScreenType(5);
        }

        swipeGalleryAction.setTransitionType(0);
        swipeGalleryAction.setScreenElementPressType(0);
        swipeGalleryAction.setDetectScreenElementShortPress(true);
        swipeGalleryAction.setDetectScreenElementLongPress(true);
        swipeGalleryAction.setScreenElementBlockingPress(false);

        int startIndex;

        if (rawAdapter != null) {
            // The start index is relative to the current window, not the adapter's absolute
            // position.
            startIndex = w.getRelativeSelection(rawAdapter.getSelection());
        } else {
            startIndex = 0;
        }

        swipeGalleryAction.setStartIndex(startIndex);
        swipeGalleryAction.setTouchCidActivated(0);
        swipeGalleryAction.setTapAction(0);
        swipeGalleryAction.setTouchAction(4);
        swipeGalleryAction.setTransitionConfirmation(1);

        swipeGalleryAction.setListId(0);
        swipeGalleryAction.setParentListId(2);
        // This key is in effect only while the action is passed to cache. It is replaced after
        // caching.
        swipeGalleryAction.setKey(adapterView.getId());

        // With an empty window, screens are never set on the action.
        if (w != ListWindow.EmptyWindow) {
            int sz = w.size();

            if (Dbg.v()) {
                Dbg.v("Adding gallery/list view %d items.", sz);
            }

            int[] screens = new int[sz];

            // Before proceeding, create and cache a default list item resource.
            rawAdapter.ensureDefaultListItemResource(this, resources, layoutDataMap);

            int screenIndex = 0;
            // The screens appear in the same order as the window's item resources. The start index
            // refers to this order.
            for (Node v : w.getItemResources()) {
                screens[screenIndex++] = v.data.getCid();
            }
            swipeGalleryAction.setScreens(screens);
        }

        // The control's touch area covers the whole adapter view, with inclusive bounds.
        ResourceControl lc = (ResourceControl) mSyncManager.cache(
                createResourceControl(
                        UIUtils.getAbsoluteLeft(adapterView),
                        UIUtils.getAbsoluteTop(adapterView),
                        UIUtils.getAbsoluteLeft(adapterView) + adapterView.getWidth() - 1,
                        UIUtils.getAbsoluteTop(adapterView) + adapterView.getHeight() - 1,
                        swipeGalleryAction));

        // The key set earlier is replaced by the cid the cached control received. List nodes are
        // therefore stored in mNodeMap, and later found, by that cid and not by the adapter view
        // id.
        swipeGalleryAction.setKey(lc.getCid());

        ListNode node = new ListNode();
        node.view = adapterView;
        // Add a node for a static background.
        node.addChild(
                createBackgroundNode(
                        adapterView.getBackground(), adapterView, layoutDataMap));

        if (w != ListWindow.EmptyWindow) {
            for (Node itemResource : w.getItemResources()) {
                node.addChild(itemResource);
            }
        }

        node.data = lc;
        node.setWindow(w);
        // The adapter view id maps to the list control's cid.
        layoutDataMap.put(adapterView.getId(), lc.getCid());

        if (Dbg.d()) {
            Dbg.d("Mapped viewKey to resCid %d=>0x%08x.",
                    adapterView.getId(), lc.getCid());
        }

        mNodeMap.put(swipeGalleryAction.getKey(), node);
        return node;
    }

    /**
     * Checks if a view will be opaque or not.
     *
     * @param view
     *            the view that is being checked if it goes behind or not.
     * @return true if the specified view will not have any views behind; False if there might be
     *         objects behind this view.
     */
    private boolean isViewOpaque(final View view) {
        Drawable background = view.getBackground();
        boolean isOpaque = false;
        if (background instanceof ColorDrawable) {
            ColorDrawable colorBackground = (ColorDrawable) background;
            // The unsigned shift yields the alpha byte as 0..255. A signed shift would make values
            // such as 0x80FF0000 negative (-128 instead of 128), so 0xff would never match.
            int alpha = colorBackground.getColor() >>> 24;

            // If the alpha is fully opaque, return true.
            isOpaque = alpha == 0xff ? true : false;

            Dbg.d("Checking if background is opaque, color=0x%08x, alpha=%d, view=%s, isOpaque=%b",
                    colorBackground.getColor(), alpha, view, isOpaque);
        } else if (view instanceof ImageView) {
            // If it's an image, check if it's opaque.
            ImageView imageView = (ImageView) view;
            // The drawing cache can be null when it was never built. Null counts as not opaque.
            Bitmap bitmap = imageView.getDrawingCache();
            isOpaque = bitmap != null ? !bitmap.hasAlpha() : false;
        } else if (view instanceof ViewGroup) {
            // If it is a group and the group covers the entire
            // view it contains a background at the bottom.
            final ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i += 1) {
                final View v = group.getChildAt(i);
                // Only a child placed at the group's origin and covering its full size can make
                // the group opaque. The check recurses into that child.
                if (v.getLeft() == 0 && v.getTop() == 0
                        && (v.getWidth() == view.getWidth())
                        && (v.getHeight() == view.getHeight())) {

                    boolean imageViewIsOpaque = isViewOpaque(v);
                    if (imageViewIsOpaque) {
                        isOpaque = true;
                        break;
                    }
                }
            }
        }

        return isOpaque;
    }

    /**
     * Recursively converts the specified view into nodes that map into costanza messages.
     *
     * @param view
     *            is the view that will be converted into an internal list of messages.
     * @param resources
     *            the resources that are associated with this visitor.
     * @param layoutDataMap
     *            is a map that will map view id's to layout cid's.
     * @return the resulting message tree.
     */
    protected Node createMessageTree(final View view, final Resources resources,
            final SparseIntArray layoutDataMap) {
        Node node;
        if (view instanceof AdapterView) {
            // AdapterView is tested before ViewGroup because AdapterView extends ViewGroup.
            // Swapping the order would walk the adapter's on-screen children as plain views
            // instead of building the list resource.
            node = createBackgroundNode(view.getBackground(), view, layoutDataMap);
            @SuppressWarnings("unchecked")
            final AdapterView<Adapter> adapterView = (AdapterView<Adapter>) view;

            // Creates a list of child nodes that will eventually be added beneath the node.
            Node listNode = createListMessageTree(adapterView, resources, layoutDataMap);

            node.addChild(listNode);
        } else if (view instanceof ViewGroup) {

            node = createBackgroundNode(view.getBackground(), view, layoutDataMap);

            final ViewGroup group = (ViewGroup) view;
            final int nChilds = group.getChildCount();
            for (int i = 0; i < nChilds; i += 1) {
                final View child = group.getChildAt(i);
                // Children are converted in child index order, so the node order follows the
                // group's drawing order.
                Node subNode = createMessageTree(child, resources, layoutDataMap);
                node.addChild(subNode);
            }
        } else if (view instanceof TextView) {
            // Text views are converted into text nodes.
            final TextView textView = (TextView) view;
            // Subclasses of TextView, such as buttons, are taken by this branch before any image
            // check.
            node = createTextViewMessageTree(textView, resources, layoutDataMap);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            node = createImageViewMessageTree(imageView, resources, layoutDataMap);
        } else {
            // Other views only contribute their background.
            node = createBackgroundNode(view.getBackground(), view, layoutDataMap);
        }

        return node;
    }

    /**
     * Creates a resource position shifter node. If the shifters position and the resource
     * representing the shifter are needed, {@link #createShifter(int, int, int)} is used.
     *
     * @param resCid
     *            is the resource id of the image/text resource.
     * @param x
     *            is the absolute x value to correctly place the node on a screen.
     * @param y
     *            is the absolute y value to correctly place the node on the screen.
     * @return RootMessage the internal message representation of a position shifter containing the
     *         shifter and the shifters resource.
     */
    protected Node createShifterNode(final int resCid, final int x, final int y) {
        Node n = new Node();
        CostanzaResource r = createShifter(resCid, x, y);

        r = mSyncManager.cache(r);
        n.data = r;

        if (Dbg.v()) {
            Dbg.v("Created shifter node: %s.", n);
        }
        return n;
    }

    /**
     * Creates a {@link ResourcePositionShifter} for a specified resource (representing an image or
     * a text) with the specified absolute coordinates for placement on the end-client screen.
     *
     * @param resCid
     *            the cid associated with the resource.
     * @param x
     *            the target x coordinate.
     * @param y
     *            the target y coordinate.
     * @return the created shifter resource.
     */
    protected ResourcePositionShifter createShifter(final int resCid, final int x, final int y) {
        ResourcePositionShifter r = new ResourcePositionShifter(-1, -1);
        // x and y are absolute screen coordinates, not relative to the parent.
        r.setX(x);
        r.setY(y);
        r.setResource(resCid);
        return r;
    }

    /**
     * Transforms a text view object into the corresponding costanza messages.
     *
     * @param textView
     *            is the android view to transform into a message tree.
     * @param resources
     *            is resources needed when converting things to bitmaps.
     * @param layoutDataMap
     *            is filled with a mapping between view id's and layout cid's.
     * @return the created message object.
     */
    protected Node createTextViewMessageTree(final TextView textView, final Resources resources,
            final SparseIntArray layoutDataMap) {
        Node subroot = new Node();

        final int viewKey = textView.getId();

        // Create both the text message and the attached shifter.
        int textResCid = mSyncManager.insertString(textView);

        // The shifter places the string at the text view's absolute top-left corner.
        CostanzaResource shifter = createShifter(textResCid, UIUtils.getAbsoluteLeft(textView),
                UIUtils.getAbsoluteTop(textView));
        shifter = mSyncManager.cache(shifter);

        if (Dbg.v()) {
            Dbg.v("Created TextView-tree for 0x%08x, cid=0x%08x.", viewKey,
                    textResCid);
        }

        subroot.data = shifter;
        // The map receives the shifter's cid, not the string resource's cid.
        layoutDataMap.put(viewKey, shifter.getCid());
        return subroot;
    }

    /**
     * Transforms an image view object into the corresponding costanza messages.
     *
     * @param imageView
     *            is the android view to transform into a message tree.
     * @param resources
     *            is resources needed when converting things to bitmaps.
     * @param layoutDataMap
     *            is filled with a mapping between view id's and layout cid's.
     * @return the created message object.
     */
    protected Node createImageViewMessageTree(final ImageView imageView,
            final Resources resources, final SparseIntArray layoutDataMap) {
        // Retrieve an image resource.
        int viewKey = imageView.getId();
        // Without a drawable, the shifter is still created and mapped, but it points at resCid -1.
        int resCid = -1;
        if (imageView.getDrawable() != null) {
            resCid = mSyncManager.insertImage(imageView, resources);
        }
        Node n = createShifterNode(resCid,
                UIUtils.getAbsoluteLeft(imageView),
                UIUtils.getAbsoluteTop(imageView));

        if (Dbg.v()) {
            Dbg.v("Created ImageView-tree for id=0x%08x, cid=0x%08x.", viewKey,
                    resCid);
        }

        // The map receives the shifter's cid, not the image cid. This matches text views but
        // differs from createStaticImageNode, which maps the image cid.
        layoutDataMap.put(viewKey, n.data.getCid());

        return n;
    }

    /**
     * Create a node from a background drawable.
     *
     * @param background
     *            is the drawable that we want to represent into another drawable.
     * @return RootMessage tree representing the specified drawable and its color value.
     */
    private Node createBackgroundNode(final Drawable background, final View parentView,
            final SparseIntArray layoutDataMap) {
        // Set a background.
        Node backgroundNode;

        Dbg.v("Creating background node: %s.", background);

        if (background instanceof ColorDrawable) {
            final int color = ((ColorDrawable) background).getColor();

            // Compute the rectangle position w.r.t the depending view.
            final Rect r = new Rect();
            r.left = UIUtils.getAbsoluteLeft(parentView);
            // The rectangle is exclusive on right and bottom; createBox subtracts 1. For left 0
            // and width 220, rect.right is 220 and the box ends at 219.
            r.right = r.left + parentView.getWidth();

            r.top = UIUtils.getAbsoluteTop(parentView);
            r.bottom = r.top + parentView.getHeight();
            // The same color is used for both outline and fill.
            backgroundNode = createBoxNode(color, color, r);
        } else if (background instanceof BitmapDrawable) {
            // If this is a standard bitmap, convert it to a image resource.
            final LayoutData layoutData = new LayoutData();
            layoutData.setData(((BitmapDrawable) background).getBitmap());
            // The bitmap is scaled to exactly the view's size.
            layoutData.setTargetSize(parentView.getWidth(), parentView.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            backgroundNode = createStaticImageNode(layoutData, parentView, layoutDataMap);
        } else if (background instanceof StateListDrawable) {
            // Only the drawable for the view's current state is converted. Other states are not
            // represented.
            backgroundNode = createBackgroundNode(
                    ((StateListDrawable) background).getCurrent(), parentView, layoutDataMap);
        } else if (background instanceof AnimationDrawable) {
            // Use the specific animation node instead.
            backgroundNode = createAnimationNode(
                    (AnimationDrawable) background, parentView, layoutDataMap);
        } else if (parentView.getTag() instanceof LayoutData) {
            // The target size is written into the tag's own LayoutData object, so the view's tag
            // is changed.
            final LayoutData layoutData = (LayoutData) parentView.getTag();
            layoutData.setTargetSize(
                    parentView.getWidth(), parentView.getHeight(),
                    LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
            backgroundNode = createStaticImageNode(layoutData, parentView, layoutDataMap);
        } else {
            // Force creation instead.
            backgroundNode = new Node();
        }

        return backgroundNode;
    }

    /**
     * Create an animation resource for a specified {@link AnimationDrawable}.
     *
     * @param animDrawable
     *            the animation drawable to convert.
     * @param view
     *            is the view that is associated with the animation drawable.
     * @param layoutDataMap
     *            is a map containing view id's mapped to layout data id's.
     */
    private Node createAnimationNode(final AnimationDrawable animDrawable, final View view,
            final SparseIntArray layoutDataMap) {
        Node backgroundNode;
        backgroundNode = new Node();
        backgroundNode.view = view;

        final ResourceAnimation anim = new ResourceAnimation(-1, -1);

        ResourceAnimation.AnimationType animType;
        if (animDrawable.isOneShot()) {
            animType = ResourceAnimation.AnimationType.ONE_SHOT;
        } else {
            animType = ResourceAnimation.AnimationType.CONTINOUS_LOOP;
        }
        anim.setType(animType);

        final ResourceAnimationFrame[] frames
                = new ResourceAnimationFrame[animDrawable.getNumberOfFrames()];

        for (int i = 0; i < frames.length; i += 1) {
            final ResourceAnimationFrame frame = new ResourceAnimationFrame();
            frame.setDuration(animDrawable.getDuration(i));
            // Every frame is drawn at the view's absolute top-left corner.
            frame.setLeft(UIUtils.getAbsoluteLeft(view));
            frame.setTop(UIUtils.getAbsoluteTop(view));

            // Regenerate corresponding images into a reused image resources.
            int resCid = -1;
            final LayoutData ld = new LayoutData();
            final Drawable drawable = animDrawable.getFrame(i);
            // Frames whose drawable is not a BitmapDrawable keep resCid -1 in their screen.
            if (drawable instanceof BitmapDrawable) {
                ld.setData(((BitmapDrawable) drawable).getBitmap());
                ld.setTargetSize(
                        view.getWidth(), view.getHeight(),
                        LayoutData.ScaleOption.SCALE_TO_EXACT_SIZE);
                resCid = mSyncManager.insertImageWithMostFitFormat(ld);
            }

            frames[i] = frame;

            final ResourceScreen screenMsg = new ResourceScreen(-1, -1);
            screenMsg.setCids(new int[] {
                resCid
            });

            final ResourceSubCid subCid = new ResourceSubCid();

            // The sub screen box is relative to the view and inclusive. A view 100 wide gives
            // right = 99.
            subCid.setScreenBoxLeft(0);
            subCid.setScreenBoxTop(0);
            subCid.setScreenBoxRight(view.getWidth() - 1);
            subCid.setScreenBoxBottom(view.getHeight() - 1);
            subCid.setScreenOpaque(isViewOpaque(view));
            screenMsg.setSubCidResource(subCid);
            ResourceScreen cachedScreen = (ResourceScreen) mSyncManager.cache(screenMsg);
            // The screen's cid exists only once it is cached, so the sub cid is filled in after
            // caching rather than before.
            subCid.setResourceCid(cachedScreen.getCid());

            final Node subScreenMessage = new Node();
            subScreenMessage.data = cachedScreen;
            // The frame points at the cached one-image screen built for it, so each frame's cid
            // list holds exactly one entry.
            frame.setScreenCid(cachedScreen.getCid());
            backgroundNode.addChild(subScreenMessage);
        }

        anim.setFrames(frames);
        // The animation is cached only after all frames carry their screen cids.
        backgroundNode.data = mSyncManager.cache(anim);

        return backgroundNode;
    }

    /**
     * Creates a box node. The node it self contains the color and its area.
     *
     * @param value
     *            is the color of the background color.
     * @param fillColor
     *            is the fill color of the box.
     * @param rect
     *            is the area.
     * @return RootMessage the internal representation of a box node.
     */
    public Node createBoxNode(final int value, final int fillColor, final Rect rect) {
        Node n = new Node();
        ResourceBox b = createBox(value, fillColor, rect);
        n.data = mSyncManager.cache(b);

        if (Dbg.v()) {
            Dbg.v("Created BoxNode (c=0x%08x, rect=%s).", fillColor, rect);
        }

        return n;
    }

    /**
     * Creates a box from the specified values.
     *
     * @param value
     *            is the ARGB8888 color value to use.
     * @param rect
     *            is the area associated with the returned box.
     * @return Resource message containing a box message.
     */
    public ResourceBox createBox(final int value, final int fillColor,
            final Rect rect) {
        ResourceBox b = new ResourceBox(-1, -1);
        b.setBoxLeft(rect.left);
        b.setBoxTop(rect.top);
        // -1 since the box bounds are inclusive
        b.setBoxRight(rect.right - 1);
        b.setBoxBottom(rect.bottom - 1);
        b.setOutlineColor(value);
        b.setFillColor(fillColor);

        return b;
    }

    /**
     * Tries to convert the specified {@link ViewGroup} floating menu to a corresponding message
     * node. A menu consists of a resource touch action information application message and a set
     * of inner nodes. Each node has a screen with an associated message id telling what screen to
     * be sent once it is activated on the end-client.
     *
     * @param menuView
     *            is the group of views that are to be transformed into a menu.
     * @param values
     *            an array of layout data.
     * @param resources
     *            the resources needed to convert the menu items.
     * @param layoutDataMap
     *            our local view id to resource id mapping.
     * @return a node representing the menu view.
     */
    public Node createMenuNode(final ViewGroup menuView, final SparseArray<LayoutData> values,
            final Resources resources,
            final SparseIntArray layoutDataMap) {
        final ResourceTouchActionMenu menuAction = new ResourceTouchActionMenu();
        menuAction.setStartVisible(true);
        menuAction.setUseSlideEffect(true);
        menuAction.setKey(menuView.getId());

        // Compute the menu size in absolute coordinates.
        final int menuWidth = menuView.getWidth();
        // The screen width in pixels, truncated. The menu touch area spans from this
        // width minus the menu width up to this width minus 1. For 220 and a menu 60 wide, that is
        // x = 160..219, from y = 0 to the menu height minus 1.
        final int screenWidthPx = mContext.getResources().getDimensionPixelOffset(
                R.dimen.costanza_width);
        final int nChildren = menuView.getChildCount();

        if (Dbg.d()) {
            Dbg.d("Adding %d menu items.", nChildren);
        }

        // Screen order matches the menu's child order.
        int[] screens = new int[nChildren];
        final List<Node> list_item_screens = new ArrayList<Node>(nChildren);
        for (int i = 0; i < nChildren; i += 1) {

            final View listItemView = menuView.getChildAt(i);
            int h = listItemView.getHeight();
            // Each item is moved to the top of its parent while keeping its height h. Every menu
            // screen is then built as if its item started at y = 0. This changes the live view's
            // layout.
            listItemView.setTop(0);
            listItemView.setBottom(h);

            Node screenNode = createListItemScreenNode(listItemView, resources, layoutDataMap);
            // Entries are keyed by screen cid. getMenuSubCids looks them up the same way until
            // reset clears them.
            mMenuSubCidCache.put(screenNode.data.getCid(),
                    ((ResourceScreen) screenNode.data).getSubCidResource());
            list_item_screens.add(screenNode);
            screens[i] = screenNode.data.getCid();
        }

        menuAction.setScreens(screens);

        // Create a new touch area, aligned to the right of the screen, to enable the end-user to
        // press for opening the floating menu.
        Node menuTouchNode = createResourceControlNode(menuView, menuAction,
                screenWidthPx - menuWidth,
                0,
                screenWidthPx - 1,
                menuView.getHeight() - 1);

        for (Node n : list_item_screens) {
            menuTouchNode.addChild(n);
        }

        return menuTouchNode;
    }

    /**
     * Creates a Node that contains a {@link ResourceScreen} and {@link ResourceSubCid} that is
     * associated with the specified view.
     *
     * @param listItemView
     *            the view to store in a resource and instantiate further on the target device.
     * @param resources
     *            the resources that are converted into {@link ResourceStaticImage} or
     *            {@link ResourceString}.
     * @param layoutDataMap
     *            is filled with a mapping between view id's and layout cid's.
     * @return a node representing the specified list item.
     */
    public Node createListItemScreenNode(final View listItemView, final Resources resources,
            final SparseIntArray layoutDataMap) {
        Node childNode = createMessageTree(listItemView, resources, layoutDataMap);
        // The screen's cids come from the nodes of this item's own tree, in tree order.
        final ResourceScreen screenMsg = createResourceScreen(childNode.getViews());
        final ResourceSubCid subCid = new ResourceSubCid();

        subCid.setScreenBoxLeft(0);
        subCid.setScreenBoxTop(0);
        subCid.setScreenBoxRight(listItemView.getWidth() - 1);
        subCid.setScreenBoxBottom(listItemView.getHeight() - 1);
        // Opacity follows the view's background, its image, or a child covering it fully.
        subCid.setScreenOpaque(isViewOpaque(listItemView));

        screenMsg.setSubCidResource(subCid);

        ResourceScreen cachedScreen = (ResourceScreen) mSyncManager.cache(screenMsg);
        subCid.setResourceCid(cachedScreen.getCid());
        Node menuResource = new Node();
        menuResource.data = cachedScreen;
        menuResource.view = listItemView;
        menuResource.addChild(childNode);

        if (Dbg.v()) {
            Dbg.v("Created ResourceScreen (%s).", cachedScreen);
        }

        return menuResource;
    }

    /**
     * Resets the collected list of nodes. This is normally the case when the layout has been
     * invalidated and a new layout is available.
     */
    public void reset() {
        // Only this builder's lookups are cleared. Resources already cached in the sync manager
        // are left untouched.
        mNodeMap.clear();
        mMenuSubCidCache.clear();
    }

    /**
     * Gets an array of the menu sub cids associated with a touch resource. Each matching ResourceCid is
     * for a screen.
     *
     * @param rc
     *            the touch resource to fetch the associated menu sub screens from.
     * @return an array of ResourceSubCid's corresponding to the list of screen id's stored in the
     *         resource. The array will have the same length as the list of screen id's.
     */
    public ResourceSubCid[] getMenuSubCids(final ResourceControl rc) {
        ResourceTouchActionMenu a =
                (ResourceTouchActionMenu) rc.getOnlineTouchAction();
        // The cast fails unless the control's touch action is a menu action.
        return getMenuSubCids(a.getScreens());
    }

    /**
     * Creates a set of {@link ResourceSubCid} corresponding to the specified list of screen id's.
     * If a ResourceSubCid value is not found, that cid is null.
     */
    public ResourceSubCid[] getMenuSubCids(final int[] screenCids) {
        final ArrayList<ResourceSubCid> subCids =
                new ArrayList<ResourceSubCid>(screenCids.length);

        for (int mCid : screenCids) {
            // A screen cid that was not cached through createMenuNode yields a null element. The
            // result is always as long as screenCids.
            ResourceSubCid subCid = mMenuSubCidCache.get(mCid);
            subCids.add(subCid);
        }
        return subCids.toArray(new ResourceSubCid[screenCids.length]);
    }

    /**
     * Fetches a mapped node that was associated with a touch node key value. The node may either be
     * of Node or ListNode type.
     *
     * @param key
     *            the key value associated previously with a resource.
     * @return the Node associated with the resource.
     */
    public Node getControlNodeByKey(Integer key) {
        // Hashtable rejects a null key with a NullPointerException. An unknown key returns null.
        return mNodeMap.get(key);
    }
}
