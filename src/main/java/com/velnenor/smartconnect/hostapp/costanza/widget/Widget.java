/*
 * Describes one widget: identity, owning package, name, size, tag, category and preview image,
 * plus runtime-only data (extension cid, controls, list preview resource) that Java serialization
 * skips because those fields are transient. Builder fills a single Widget through chained setters
 * and hands it out from build(). renderOnAccessory asks each control, indexed by accessory state
 * ordinal, for a screen and passes them all to the RenderingManager. onTouch forwards to the first
 * control, and equality and hashing depend only on extension cid, key and tag.
 */
package com.velnenor.smartconnect.hostapp.costanza.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.ResourceProviderCache;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl;
import com.velnenor.smartconnect.hostapp.extensions.RenderingManager;
import com.velnenor.smartconnect.hostapp.extensions.control.ExtensionIntentSender;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.NativeCids;
import com.velnenor.smartconnect.hostapp.util.UriUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

 public class Widget implements Serializable {

    /**
     * Fixed serialization version. Only the non-transient fields below make up the stored form.
     */
    private static final long serialVersionUID = 1L;

    /** The prefix for the resource provider name of a widget. */
    private static final String RES_PROVIDER_NAME_PREFIX = "widget_";

    /** The package name used when none is specified. */
    private static final String DEFAULT_EMPTY_PKG_NAME = "";

    private String mKey;

    /**
     * Used as the suffix of the resource provider name in getResourceProvider. It is null only if
     * setPackageName is given null.
     */
    private String mPackageName = DEFAULT_EMPTY_PKG_NAME;

    private String mPreviewImageUriString;

    /**
     * Cache of the parsed preview string. It is transient, so it is rebuilt lazily by
     * getPreviewImageUri after deserialization.
     */
    private transient Uri mPreviewImageUri;

    private String mName;

    private int mTag;

    private int mHeight;

    private int mWidth;

    /**
     * Transient, so a deserialized copy holds 0 here, yet this value takes part in equals and
     * hashCode.
     */
    private transient int mExtensionCid;

    /**
     * Expected to hold one control per WidgetControl.AccessoryState, indexed by the state's
     * ordinal, as renderOnAccessory reads it.
     */
    private transient WidgetControl[] mControls;

    private int mCategory;

    private int mNameResource;

    /**
     * Transient, unlike mNameResource, so it reads 0 after deserialization.
     */
    private transient int mListPreviewResource;

    public Widget() {
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * @return the mHeight
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * @param height the height to set
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * @return the mWidth
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * @return the mKey
     */
    public String getKey() {
        return mKey;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        mKey = key;
    }

    /**
     * @return the mName
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the mPreviewImageUri
     */
    public String getPreviewImageUriString() {
        return mPreviewImageUriString;
    }

    /**
     * @return the mPreviewImageUri as an {@link Uri} object
     */
    public Uri getPreviewImageUri() {
        // Parses once per preview string; a null or empty string yields null.
        if (mPreviewImageUri == null && !TextUtils.isEmpty(mPreviewImageUriString)) {
            mPreviewImageUri = Uri.parse(mPreviewImageUriString);
        }
        return mPreviewImageUri;
    }

    /**
     * @param previewImageUri the previewImageUri to set
     */
    public void setPreviewImageUriString(String previewImageUri) {
        mPreviewImageUriString = previewImageUri;
        // Drops the cached Uri so the next getPreviewImageUri call parses the new string instead
        // of returning the old one.
        mPreviewImageUri = null;
    }

    @Override
    @SuppressWarnings("PMD.AvoidFinalLocalVariable")
    public int hashCode() {
        // Mixes the same three fields equals compares, so widgets that are equal always get equal
        // hash codes.
        final int prime = 31;
        int result = 1;
        result = prime * result + mExtensionCid;
        result = prime * result + (mKey == null ? 0 : mKey.hashCode());
        result = prime * result + mTag;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Two widgets are equal when cid, key (null matching only null) and tag all match. Name,
        // size and preview are ignored.
        Widget other = (Widget)obj;
        if (mExtensionCid != other.mExtensionCid) {
            return false;
        }
        if (mKey == null) {
            if (other.mKey != null) {
                return false;
            }
        } else {
            if (!mKey.equals(other.mKey)) {
                return false;
            }
        }
        if (mTag != other.mTag) {
            return false;
        }
        return true;
    }

    /**
     * @param tag the tag to set
     */
    public void setTag(int tag) {
        mTag = tag;
    }

    /**
     * @return the mTag
     */
    public int getTag() {
        return mTag;
    }

    /**
     * @param extensionCid the extensionCid to set
     */
    public void setExtensionCid(int extensionCid) {
        mExtensionCid = extensionCid;
    }

    /**
     * @return the extensionCid
     */
    public int getExtensionCid() {
        return mExtensionCid;
    }

    /**
     * Check whether or not this is a Costanza native widget.
     * @return true if Costanza native widget
     */
    public boolean isNative() {
        // Cids below 1048576 count as native. For example, 1048575 is native and 1048576 is not.
        return mExtensionCid < 1048576;
    }

    // Whether this widget is in the clock category
    public boolean isClock() {
        // A category value of 1 marks a clock widget. The value is set through setCategory or
        // Builder.category.
        return getCategory() == 1;
    }

    public void setNameResource(Context context, int resWidgetName) {
        mNameResource = resWidgetName;
        // The string is resolved once here and stored, while the resource id is kept separately in
        // mNameResource.
        mName = context.getString(resWidgetName);
    }

    public int getNameResource() {
        return mNameResource;
    }

    public void setListPreviewResource(int listPreviewResId) {
        mListPreviewResource = listPreviewResId;
    }

    public int getListPreviewResource() {
        return mListPreviewResource;
    }

    public WidgetControl[] getControls() {
        return mControls;
    }

    public void setControls(WidgetControl[] controls) {
        mControls = controls;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        return String.format("Widget [name=%s w=%d h=%d tag=%d]", mName, mWidth, mHeight, mTag);
    }

    public void renderOnAccessory(RenderingManager renderingManager,
            CostanzaResourceProvider resProvider) {

        // With no controls there is nothing to render, so the widget is skipped and only a debug
        // line is logged.
        if (mControls != null) {
            List<CostanzaResource> newResources = new ArrayList<>();
            // Both arrays have one slot per accessory state and are filled by ordinal, giving a
            // fixed state-to-slot mapping for the renderable.
            int[] displayCids = new int[WidgetControl.AccessoryState.values().length];

            // Create the update intervals array
            int[] updateIntervals = new int[WidgetControl.AccessoryState.values().length];

            for (WidgetControl.AccessoryState accState : WidgetControl.AccessoryState.values()) {
                // This requires mControls to be at least as long as the number of states. A
                // shorter array throws ArrayIndexOutOfBoundsException, and a null entry throws
                // NullPointerException.
                WidgetControl widgetCtrl = mControls[accState.ordinal()];
                // Each control appends any resources it creates to the shared newResources list
                // and returns the cid of its screen.
                displayCids[accState.ordinal()] = widgetCtrl.generateWidgetScreen(resProvider,
                        newResources);
                updateIntervals[accState.ordinal()] = widgetCtrl.getUpdateInterval();
            }

            // A single renderable carries the screens, update intervals and collected resources
            // for every state, tagged with this widget's cid and tag.
            RenderingManager.WidgetRenderable widgetRenderable = new RenderingManager.WidgetRenderable(
                    resProvider, mExtensionCid, mTag, displayCids, updateIntervals, newResources);
            renderingManager.render(widgetRenderable);
        } else {
            if (Dbg.d()) {
                Dbg.d("Skipped rendering widget. Missing data.");
            }
        }
    }

    public int getCategory() {
        return mCategory;
    }

    public void setCategory(int category) {
        mCategory = category;
    }

    /**
     * The {@link CostanzaResourceProvider} specific to this
     * Widget.
     *
     * @param resProviderCache To get the actual provider for this Widget from
     * @return The resouce provider associated with this Widget
     */
    public CostanzaResourceProvider getResourceProvider(ResourceProviderCache resProviderCache) {
        // The provider name is "widget_" plus the package name, so widgets from the same package
        // share one provider. For example, package "a.b" maps to "widget_a.b".
        return resProviderCache.getSynchronized(RES_PROVIDER_NAME_PREFIX + mPackageName);
    }

    public void onTouch(ExtensionIntentSender intentSender, int eventType, int x, int y,
            int touchKey) {

        WidgetControl[] ctrls = getControls();

        // Only the control at index 0 receives touches. A null or empty controls array drops the
        // event silently.
        if (ctrls != null && ctrls.length > 0) {
            WidgetControl widgetCtrl = ctrls[0];
            widgetCtrl.onTouch(intentSender, getKey(), getTag(), eventType, x, y, touchKey);
        }
    }

    /**
     * Use to create a {@link Widget}.
     *
     */
    static class Builder {

        private final Context mContext;

        /**
         * The one instance every setter call edits and build() returns. Building again yields the
         * same object, not a fresh widget.
         */
        private final Widget w;

        /**
         *
         * @param c The {@link Context} for this builder.
         */
        public Builder(Context c) {
            mContext = c;
            // Called from the constructor, so an override of createWidget runs before any field
            // initializers of a subclass have run.
            w = createWidget(); // Created by method so sub classes can override
                                // creation
        }

        protected Widget createWidget() {
            return new Widget();
        }

        /**
         * Sets the extension cid
         */
        Builder extensionCid(int extensionCid) {
            w.setExtensionCid(extensionCid);
            return this;
        }

        Builder extensionCid(NativeCids.CidKey cidKey) {
            w.setExtensionCid(NativeCids.get(cidKey));
            return this;
        }

        Builder tag(int tag) {
            w.setTag(tag);
            return this;
        }

        Builder category(int category) {
            w.setCategory(category);
            return this;
        }

        Builder tag(NativeCids.CidKey cidKey) {
            w.setTag(NativeCids.get(cidKey));
            return this;
        }

        Builder name(String name) {
            w.setName(name);
            return this;
        }

        Builder name(int resId) {
            w.setNameResource(mContext, resId);
            return this;
        }

        Builder columns(int columns) {
            // Width is columns times 43. For example, 2 columns give a width of 86. Whichever of
            // columns() or width() is called last wins.
            w.setWidth(columns * 43);
            return this;
        }

        Builder width(int width) {
            w.setWidth(width);
            return this;
        }

        Builder rows(int rows) {
            // Height is rows times 34. For example, 3 rows give a height of 102. Whichever of
            // rows() or height() is called last wins.
            w.setHeight(rows * 34);
            return this;
        }

        Builder height(int height) {
            w.setHeight(height);
            return this;
        }

        Builder preview(int resId) {
            // The resource id is turned into a URI string through UriUtil with the builder's
            // context, and the parsed Uri is built later on demand.
            w.setPreviewImageUriString(UriUtil.resIdtoUriString(resId,mContext));
            return this;
        }

        Builder preview(Uri uri) {
            // A null Uri leaves any earlier preview in place, whereas preview(String) stores
            // whatever it is given, null included.
            if (uri != null) {
                w.setPreviewImageUriString(uri.toString());
            }
            return this;
        }

        Builder preview(String uriString) {
            w.setPreviewImageUriString(uriString);
            return this;
        }

        Builder listPreview(int listPreviewResId) {
            // An id of 0 is ignored, so an earlier non-zero value is kept, and the default stays
            // 0.
            if (listPreviewResId != 0) {
                w.setListPreviewResource(listPreviewResId);
            }
            return this;
        }

        Builder key(String key) {
            w.setKey(key);
            return this;
        }

        Builder packageName(String pkgName) {
            w.setPackageName(pkgName);
            return this;
        }

        public Widget build() {
            // No validation is done here. Fields never set keep their defaults, such as a null key
            // or zero size.
            return w;
        }
    }
}
