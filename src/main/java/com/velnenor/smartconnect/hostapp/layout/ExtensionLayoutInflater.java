package com.velnenor.smartconnect.hostapp.layout;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.extensions.LayoutData;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeLayout;
import com.velnenor.smartconnect.hostapp.extensions.widget.TimeView;
import com.velnenor.smartconnect.hostapp.util.UIUtils;
import com.velnenor.smartconnect.smartwatch2.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Inflates layouts owned by an extension package, using that package's resources, and sizes them
 * to a bounded display area. It also saves and restores the text and image values of the leaf
 * views.
 */
public class ExtensionLayoutInflater {

    private final Resources mResources;
    private final Context mContext;
    private final Context mResourceContext;
    private final LayoutInflater mInflater;
    private final CustomLayoutInflaterFactory mLayoutInflaterFactory;
    private final int mMaxWidth;
    private final int mMaxHeight;

    public ExtensionLayoutInflater(String extPkgName, Context context) {
        this(extPkgName, context,
                context.getResources().getDimensionPixelOffset(R.dimen.costanza_width),
                context.getResources().getDimensionPixelOffset(R.dimen.costanza_height));
    }

    /**
     * maxWidth and maxHeight bound the layout whenever neither a parent size nor fixed
     * LayoutParams give one.
     */
    public ExtensionLayoutInflater(String extPkgName, Context context, int maxWidth, int maxHeight) {
        super();
        if(context.getPackageName().equals(extPkgName)){
            mResourceContext = context;
        }else{
            Context resContext = null;
            try {
                // CONTEXT_IGNORE_SECURITY is needed to load another package's layouts and
                // drawables. If the package is missing, the host's own resources are used, so
                // layout ids are then resolved against the host.
                resContext = context.getApplicationContext().createPackageContext(extPkgName, Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                Dbg.e("Extension package not found %s, reverting to hostapp context.", e);
            }
            if(resContext != null){
                mResourceContext = resContext;
            }else{
                mResourceContext = context;
            }
        }
        // The theme is set on the resource context, which is the host context itself when the
        // package names match.
        mResourceContext.setTheme(android.R.style.Theme_Holo);
        mResources = mResourceContext.getResources();
        mLayoutInflaterFactory = new CustomLayoutInflaterFactory();
        mInflater = ((LayoutInflater)mResourceContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .cloneInContext(mResourceContext);
        // The clone is private to this instance, so its factory can always be set. Any factory
        // inherited from the context's inflater is consulted after this one.
        mInflater.setFactory(mLayoutInflaterFactory);
        mContext = context;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /**
     * Inflates a layout and returns the new view. The actual layout is taken from R.layout.layoutId. If the root
     * element of the layout (R.layout.layoutId) is a View Group, then root View Group specified by parent must be
     * available in order to get LayoutParams.
     *
     * @param layoutId The layout id. Should be given as R.layout.MY_RESOURCE_LAYOUT
     * @param parent The container downto which the view will be placed.
     * @return The inflated view or null.
     */
    public View inflateView(int layoutId, ViewGroup parent) {
        return inflateView(layoutId, null, parent);
    }

    /**
     * Inflates a layout, updates layout and returns the new view. The actual layout is taken from R.layout.layoutId.
     * If the root element of the layout (R.layout.layoutId) is a View Group, then root View Group specified by parent
     * must be available in order to get LayoutParams.
     *
     * @param layoutId The layout id. Should be given as R.layout.MY_RESOURCE_LAYOUT
     * @param extraLayoutData Layout data. Should be a array of bundles.
     * @param parent The container downto which the view will be placed.
     * @return The inflated view or null.
     */
    public View inflateView(int layoutId, Parcelable[] extraLayoutData, ViewGroup parent) {
        // The view is inflated without attaching. The parent, when given, only supplies
        // LayoutParams and the size.
        View v = inflateViewInternal(layoutId, parent);
        // With no parent the result is always a FrameLayout with id extension_layout_root. This
        // holds even when inflation failed, in which case the container is empty, so null is only
        // returned when a parent is given.
        if (parent == null) {
            ViewGroup container = new FrameLayout(mContext);
            container.setId(R.id.extension_layout_root);
            if (v != null) {
                container.addView(v);
            }
            v = container;
        }
        if (v != null) {
            updateLayout(v, extraLayoutData);
            layout(v, parent);
        }
        return v;
    }

    /**
     * Performs an layout operation on the provide layout.
     *
     * @param inflatedView The inflated layout
     */
    public void layout(View inflatedView) {
        layout(inflatedView, null);
    }

    /**
     * Performs an layout operation on the provide layout.
     *
     * @param inflatedView The inflated layout
     * @param parent The parent container, if provided the container is used when the inflatedView has no layout params.
     */
    public void layout(View inflatedView, ViewGroup parent) {
        if (Dbg.v()) {
            Dbg.v("Performing layout for 0x%08x, %s.", inflatedView.getId(), inflatedView);
        }
        // A view that already has LayoutParams keeps them. Only a view with none gets params set
        // here.
        ViewGroup.LayoutParams params = inflatedView.getLayoutParams();
        int width;
        int height;

        if (params == null) {
            // Parent sizes are 0 until the parent has been laid out.
            width = parent != null ? parent.getWidth() : mMaxWidth;
            height = parent != null ? parent.getHeight() : mMaxHeight;
            Dbg.d("View defaults (w=%d,h=%d).", width, height);
            inflatedView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        } else {
            width = params.width;
            height = params.height;
            // A negative width/height is MATCH_PARENT (-1) or WRAP_CONTENT (-2), otherwise a fixed size.
            if ((width >= 0 && height >= 0) || parent != null) {
                // Reached when a parent exists or both sizes are fixed. Each negative size is
                // taken from the parent, so (120, MATCH_PARENT) in a 220x176 parent becomes
                // 120x176.
                Dbg.d("View layout params (w=%d,h=%d).", width, height);
                width = width >= 0 ? width : parent.getWidth();
                height = height >= 0 ? height : parent.getHeight();
            } else {
                // With no parent and any negative size, both dimensions take the maximum, even a
                // fixed one. So (120, -1) becomes (mMaxWidth, mMaxHeight).
                width = mMaxWidth;
                height = mMaxHeight;
            }
        }
        // Only a detached view laid out without a parent is measured EXACTLY. Nested views are
        // measured AT_MOST, so they may come out smaller.
        boolean isTopContainer = parent == null && inflatedView.getParent() == null;
        int mode = isTopContainer ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
        int widthMS = View.MeasureSpec.makeMeasureSpec(width, mode);
        int heightMS = View.MeasureSpec.makeMeasureSpec(height, mode);
        Dbg.d("Adjusted view layout size (isTop=%b,w=%d,h=%d).", isTopContainer, width, height);
        inflatedView.measure(widthMS, heightMS);
        // The view is placed at the origin with the computed size, whatever measure() reported.
        inflatedView.layout(0, 0, width, height);
    }

    private View inflateViewInternal(int layoutId, ViewGroup parent) {
        View v = null;
        try {
            final XmlResourceParser parser = mResources.getLayout(layoutId);
            // Clearing first keeps images from earlier inflations out of the queue, because the
            // factory is shared.
            mLayoutInflaterFactory.reset();
            v = mInflater.inflate(parser, parent, false);
            // Any exception is logged and swallowed. If it happens here, after inflation, the
            // partly updated view is still returned.
            applyExtractedImages(v, mLayoutInflaterFactory.getExtractedImages());
        } catch (Exception e) {
            Dbg.e("Inflate failed!", e);
        }
        return v;
    }

    /**
     * Queued images are matched to ImageViews by order. This depth-first, child-index order must
     * match the order in which the factory saw the ImageView tags.
     */
    private void applyExtractedImages(View v, Queue<LayoutData> layoutDataQueue) {
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int nChilds = viewGroup.getChildCount();
            for (int i = 0; i < nChilds; i++) {
                View child = viewGroup.getChildAt(i);
                applyExtractedImages(child, layoutDataQueue);
            }
        } else if (v instanceof ImageView) {
            // When the queue runs out, poll returns null and the view's bitmap is cleared.
            LayoutData layoutData = layoutDataQueue.poll();
            ImageView imageView = (ImageView) v;
            
            if(layoutData instanceof LayoutData){
                imageView.setTag(layoutData);
                if (Dbg.v()) {
                    Dbg.v("Applying extracted image res for ImageView [id=0x%08x].", imageView.getId());
                }
                // When the target size is not valid, the bitmap is left as inflated and only the
                // tag is set.
                if (layoutData.isValidTargetSize()) {
                    Bitmap bitmap = layoutData.getBitmap(mResourceContext);
                    imageView.setImageBitmap(bitmap);
                }
            }else{
                imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Updates a view layout with data provided.
     *
     * @param v The view for which the layout data will be applied.
     * @param extraLayoutData layout data.
     */
    public void updateLayout(View v, Parcelable[] extraLayoutData) {
        Bundle[] layoutDataBundles = UIUtils.getBundleArray(extraLayoutData);
        if (layoutDataBundles != null && layoutDataBundles.length > 0) {
            for (Bundle data : layoutDataBundles) {
                updateLayoutData(v, data);
            }
        }
    }

    /**
     * Updates a view layout with data provided.
     *
     * @param v The view for which the layout data will be applied.
     * @param layoutData layout data.
     * @return Returns a view identified by LAYOUT_REFERENCE or null.
     */
    public View updateLayoutData(View v, Bundle layoutData) {
        View view = null;
        if (layoutData != null) {
            // A bundle without layout_reference looks up id -1.
            int layoutReference = layoutData.getInt("layout_reference", -1);
            view = v.findViewById(layoutReference);

            if (view == null) {
                if (Dbg.v()) {
                    Dbg.v("Layout ref, 0x%08x, was not found in %d, %s.", layoutReference, v.getId(),
                            v.getClass().getSimpleName());
                }
            } else if (view instanceof TextView) {
                String text = layoutData.getString("text_from extension");
                TextView textView = (TextView) view;
                textView.setText(text);
            } else if (view instanceof ImageView) {
                LayoutData syncLayoutData = getBitmapLayoutData(layoutData);
                if (syncLayoutData != null) {
                    ImageView imageView = (ImageView) view;
                    imageView.setTag(syncLayoutData);
                    // The target size is that of v, the view searched, not the ImageView. Before v
                    // is laid out, the maximum size is used instead.
                    if (v.getWidth() > 0 && v.getHeight() > 0) {
                        syncLayoutData.setTargetSize(v.getWidth(), v.getHeight(),
                                LayoutData.ScaleOption.ONLY_DOWN_SAMPLE_LOADING);
                    } else {
                        syncLayoutData.setTargetSize(mMaxWidth, mMaxHeight,
                                LayoutData.ScaleOption.ONLY_DOWN_SAMPLE_LOADING);
                    }
                    imageView.setImageBitmap(syncLayoutData.getBitmap(mResourceContext));
                    if (Dbg.d()) {
                        Dbg.d("ImageView updated ref, 0x%08x.", view.getId());
                    }
                } else if (Dbg.d()) {
                    Dbg.d("No image found for ImageView, 0x%08x.", view.getId());
                }
            } else {
                if (Dbg.d()) {
                    // An unsupported view is logged and null is returned, just as when the
                    // reference is not found.
                    Dbg.d("View type not supported. Class: " + view.getClass());
                }
                view = null;
            }
        } else if (Dbg.d()) {
            Dbg.d("Layout data is null.");
        }
        return view;
    }

    /**
     * Byte data is tried under data, then widget_image_data. The URI is tried under data_uri, then
     * widget_image_uri. Returns null when none is present.
     */
    private LayoutData getBitmapLayoutData(Bundle bundle) {
        LayoutData syncLayoutData = new LayoutData();

        byte[] buffer = findNonNullByteArray(new String[] {
                "data", "widget_image_data" }, bundle);
        // Prioritize data (compressed form) over data uri.
        if (buffer != null) {
            syncLayoutData.setCompressedData(buffer);
        } else {
            String dataUri = findNonNullString(new String[] { "data_uri",
                    "widget_image_uri" }, bundle);
            if (dataUri != null) {
                // Turn a plain file path into a file URI
                if (dataUri.startsWith("/")) {
                    dataUri = String.format("file://%s", dataUri);
                }
                syncLayoutData.setUri(Uri.parse(dataUri));
            } else {
                syncLayoutData = null;
            }
        }
        return syncLayoutData;
    }

    /**
     * Returns the value of the first key that is present, or null.
     */
    private String findNonNullString(String[] keys, Bundle b) {
        String v = null;
        for (String key : keys) {
            v = b.getString(key);
            if (v != null) {
                break;
            }
        }
        return v;
    }

    private byte[] findNonNullByteArray(String[] keys, Bundle b) {
        byte[] v = null;
        for (String key : keys) {
            v = b.getByteArray(key);
            if (v != null) {
                break;
            }
        }
        return v;
    }

    /**
     * Set defaultValues as values view layout data.
     *
     * @param v The view on which the values should be applied.
     * @param defaultValues The values to apply
     */
    public void applyDefaultValues(View v, SparseArray<Object> defaultValues) {
        // Only leaf TextViews and ImageViews with an id are written. ViewGroups are just walked.
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int nChilds = viewGroup.getChildCount();
            for (int i = 0; i < nChilds; i++) {
                View child = viewGroup.getChildAt(i);
                applyDefaultValues(child, defaultValues);
            }
        } else if (v instanceof TextView) {
            int id = v.getId();
            if (id != View.NO_ID) {
                // An id missing from defaultValues gives null, which empties the text.
                CharSequence text = (CharSequence) defaultValues.get(id);
                TextView textView = (TextView) v;
                textView.setText(text);
            }
        } else if (v instanceof ImageView) {
            int id = v.getId();
            if (id != View.NO_ID) {
                // The value must be a LayoutData or null. Anything else makes the cast throw.
                LayoutData layoutData = (LayoutData) defaultValues.get(id);
                ImageView imageView = (ImageView) v;
                imageView.setTag(layoutData);
                if(layoutData instanceof LayoutData){
                    Bitmap bitmap = layoutData.getBitmap(mResourceContext);
                    imageView.setImageBitmap(bitmap);
                }else{
                    imageView.setImageBitmap(null);
                }
            }
        }
    }

    /**
     * Extract default values of a view to be used later on with applyDefaultValues.
     *
     * @param v The view from which default values will be extracted.
     * @param defaultValues The container of the default values.
     */
    public void extractDefaultValues(View v, SparseArray<Object> defaultValues) {
        // Views sharing an id overwrite each other's entry, so the last one in traversal order
        // wins.
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            int nChilds = viewGroup.getChildCount();
            for (int i = 0; i < nChilds; i++) {
                View child = viewGroup.getChildAt(i);
                extractDefaultValues(child, defaultValues);
            }
        } else if (v instanceof TextView) {
            int id = v.getId();
            if (id != View.NO_ID) {
                defaultValues.put(id, ((TextView) v).getText());
            }
        } else if (v instanceof ImageView) {
            int id = v.getId();
            if (id != View.NO_ID) {
                // An ImageView's value is its tag, which holds the LayoutData set during inflation
                // or by updateLayoutData.
                defaultValues.put(id, v.getTag());
            }
        }
    }

    /**
     * Records the src and rotation of each ImageView in document order. It also maps the two
     * extension TimeLayout and TimeView tag names to host widget classes.
     */
    static class CustomLayoutInflaterFactory implements LayoutInflater.Factory {

        private final Queue<LayoutData> mExtractedImages = new LinkedList<LayoutData>();

        public CustomLayoutInflaterFactory() {
            super();
        }

        public void reset() {
            mExtractedImages.clear();
        }

        private Queue<LayoutData> getExtractedImages() {
            return mExtractedImages;
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            View result = null;
            // Returning null for ImageView makes the inflater create it normally. Only its
            // attributes are recorded.
            if ("ImageView".equals(name)) {
                int viewId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", -1);
                // A missing src or rotation is recorded as -1 or 0.
                int srcId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", -1);
                float rotation = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res/android", "rotation", 0);
                LayoutData data = new LayoutData();
                data.setRotation(rotation);
                data.setResourceId(srcId);
                mExtractedImages.offer(data);
                if (Dbg.v()) {
                    Dbg.v("Extracted image res and rotation for ImageView [id=0x%08x], srcId=%d, rot=%f.",
                            viewId, srcId, rotation);
                }
            } else if ("com.sonyericsson.extras.liveware.aef.widget.TimeLayout".equals(name)) {
                result = new TimeLayout(context, attrs);
            } else if ("com.sonyericsson.extras.liveware.aef.widget.TimeView".equals(name)) {
                result = new TimeView(context, attrs);
                TimeView timeView = (TimeView)result;
                if (Dbg.v()) {
                    Dbg.v("Created TimeView (timeType=%s, textSize=%f, text=%s, timeStateCount=%d).",
                            timeView.getTimeType().toString(), timeView.getTextSize(),
                            timeView.getText(), timeView.getTimeStateCount());
                }
            }

            return result;
        }
    }
}
