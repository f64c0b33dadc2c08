package com.velnenor.smartconnect.hostapp.preferences.watchfaces.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.smartconnect.hostapp.costanza.widget.CostanzaWatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.BitmapDecoder;
import com.velnenor.smartconnect.hostapp.util.BitmapUtils;
import com.velnenor.smartconnect.smartwatch2.R;

/**
 * Shows the preview image of one {@link Widget}. In the widget lists it shows the list preview on
 * the select background and turns grey while disabled; on the watch face it fills its cells with
 * the preview and the placed overlay. The view is also the local state of a widget drag.
 */
public class WidgetView extends View {

    private Widget mWidget;

    private boolean mIsListItem;

    private Bitmap mImage;

    /** Grey copy of mImage, made the first time the view is drawn disabled. */
    private Bitmap mDisabledImage;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Rect mImageRect = new Rect();

    public WidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Widget getWidget() {
        return mWidget;
    }

    /**
     * @param widget the widget to show
     * @param isListItem true for a row of a widget list, false for a widget placed on the watch
     *            face
     */
    public void setWidget(Widget widget, boolean isListItem) {
        mWidget = widget;
        mIsListItem = isListItem;
        mImage = loadImage();
        mDisabledImage = null;
        setBackgroundResource(isListItem ? R.drawable.widget_select_bkg : 0);
        invalidate();
    }

    /**
     * Lists use the widget's list preview if it has one. Extension widgets only have the preview
     * image, which may fail to load; the view then stays empty.
     */
    private Bitmap loadImage() {
        Bitmap image = null;
        if (mWidget != null) {
            if (mIsListItem && mWidget.getListPreviewResource() != 0) {
                image = BitmapDecoder.decodeResource(getResources(),
                        mWidget.getListPreviewResource());
            } else {
                Uri previewUri = mWidget.getPreviewImageUri();
                if (previewUri != null) {
                    image = BitmapDecoder.decodeUri(getContext(), previewUri);
                }
            }
        }
        return image;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap image = mImage;
        if (image != null && !isEnabled()) {
            if (mDisabledImage == null) {
                mDisabledImage = BitmapUtils.deSaturateBitmap(mImage);
            }
            image = mDisabledImage;
        }
        if (image != null) {
            fitCenter(image, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom(), mImageRect);
            canvas.drawBitmap(image, null, mImageRect, mPaint);
        }
        if (!mIsListItem) {
            drawOverlay(canvas, R.drawable.placed_overlay, getWidth(), getHeight());
        }
    }

    /**
     * Sets rect to the largest rectangle with the image's aspect ratio centred in the given
     * bounds.
     */
    private static void fitCenter(Bitmap image, int left, int top, int right, int bottom,
            Rect rect) {
        int width = right - left;
        int height = bottom - top;
        // Compared as cross products to stay in integers: a wider image is limited by the width.
        if (image.getWidth() * height > width * image.getHeight()) {
            height = width * image.getHeight() / image.getWidth();
        } else {
            width = height * image.getWidth() / image.getHeight();
        }
        int x = left + (right - left - width) / 2;
        int y = top + (bottom - top - height) / 2;
        rect.set(x, y, x + width, y + height);
    }

    private void drawOverlay(Canvas canvas, int overlayResId, int width, int height) {
        Drawable overlay = getResources().getDrawable(overlayResId);
        overlay.setBounds(0, 0, width, height);
        overlay.draw(canvas);
    }

    /**
     * Drag shadow of a widget: its preview at the size it gets on the watch face, under the moving
     * overlay. The touch point is the centre of the shadow, so the drop position is the centre of
     * the widget.
     */
    public static class WidgetDragShadowBuilder extends View.DragShadowBuilder {

        private final WidgetView mWidgetView;

        /** The full preview; in the lists the view itself may show the list preview. */
        private final Bitmap mImage;

        private final int mWidth;

        private final int mHeight;

        private WidgetDragShadowBuilder(WidgetView widgetView) {
            super(widgetView);
            mWidgetView = widgetView;
            // The watch face view draws a cell of CostanzaWatchFace.CELL_WIDTH pixels cell_size
            // wide.
            float scale = widgetView.getResources().getDimension(R.dimen.cell_size)
                    / CostanzaWatchFace.CELL_WIDTH;
            Widget widget = widgetView.getWidget();
            Uri previewUri = widget.getPreviewImageUri();
            mImage = previewUri == null ? widgetView.mImage
                    : BitmapDecoder.decodeUri(widgetView.getContext(), previewUri);
            mWidth = Math.max(1, Math.round(widget.getWidth() * scale));
            mHeight = Math.max(1, Math.round(widget.getHeight() * scale));
        }

        public static WidgetDragShadowBuilder fromWidgetView(WidgetView widgetView) {
            return new WidgetDragShadowBuilder(widgetView);
        }

        @Override
        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
            shadowSize.set(mWidth, mHeight);
            shadowTouchPoint.set(mWidth / 2, mHeight / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            if (mImage != null) {
                canvas.drawBitmap(mImage, null, new Rect(0, 0, mWidth, mHeight),
                        mWidgetView.mPaint);
            }
            mWidgetView.drawOverlay(canvas, R.drawable.moving_overlay, mWidth, mHeight);
        }
    }
}
