package com.velnenor.smartconnect.hostapp.preferences.watchfaces.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.widget.CostanzaWatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace;
import com.velnenor.smartconnect.hostapp.costanza.widget.Widget;
import com.velnenor.smartconnect.hostapp.extensions.BitmapDecoder;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.WidgetLongPressListener;
import com.velnenor.smartconnect.smartwatch2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Editor view of a {@link WatchFace}. It draws the grid of the watch face with each cell coloured
 * by its state (free, used, hover, conflict) and holds one {@link WidgetView} per placed widget.
 * Widgets are added, dropped, picked up and put back through the watch face model; afterwards the
 * child views are brought in line with the model and the
 * {@link WatchFaceChangeListener} is told. The model works in watch pixels; on screen a cell is
 * cell_size wide.
 */
public class WatchFaceView extends ViewGroup {

    /**
     * Told when the widgets on the watch face changed. The activity holding the view implements
     * it.
     */
    public interface WatchFaceChangeListener {
        void onUpdated(WatchFace watchFace);
    }

    /** Grid of a CostanzaWatchFace, used when the layout gives no numColumns or numRows. */
    private static final int DEFAULT_NUM_COLUMNS = 5, DEFAULT_NUM_ROWS = 5;

    private static final float[] DASH_INTERVALS = {
            4, 4
    };

    private final int mNumColumns;

    private final int mNumRows;

    /** On-screen width of a cell. */
    private final float mCellSize;

    private final int mFreeColor, mHoverColor, mConflictColor, mUsedColor;

    private final Paint mCellPaint = new Paint();

    private final Paint mDashPaint = new Paint();

    private final WidgetLongPressListener mLongPressListener = new WidgetLongPressListener();

    private WatchFace mWatchFace;

    public WatchFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WatchFace);
        mNumColumns = a.getInt(R.styleable.WatchFace_numColumns, DEFAULT_NUM_COLUMNS);
        mNumRows = a.getInt(R.styleable.WatchFace_numRows, DEFAULT_NUM_ROWS);
        a.recycle();

        Resources res = getResources();
        mCellSize = res.getDimension(R.dimen.cell_size);
        mFreeColor = res.getColor(R.color.watch_face_background_free);
        mHoverColor = res.getColor(R.color.watch_face_background_hover);
        mConflictColor = res.getColor(R.color.watch_face_background_conflict);
        mUsedColor = res.getColor(R.color.watch_face_background_used);

        mDashPaint.setColor(res.getColor(R.color.watch_face_background_dash));
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setPathEffect(new DashPathEffect(DASH_INTERVALS, 0));

        // A ViewGroup skips onDraw unless told otherwise; the grid is drawn there.
        setWillNotDraw(false);
    }

    public WatchFace getWatchFace() {
        return mWatchFace;
    }

    /**
     * Shows the given watch face. Setting the face already shown keeps the widget views.
     */
    public void setWatchFace(WatchFace watchFace) {
        if (watchFace != mWatchFace) {
            removeAllViews();
        }
        mWatchFace = watchFace;
        syncWidgetViews();
    }

    /**
     * Clears the picked up and hover state of the watch face.
     */
    public void onPause() {
        if (mWatchFace != null) {
            mWatchFace.onPause();
        }
    }

    /**
     * Draws the widget previews at their places into an image of the watch face, saves it to a
     * file and sets that as the watch face thumbnail, shown in the watch face list and sent to
     * the accessory.
     */
    public void updatePreview() {
        if (mWatchFace == null) {
            return;
        }
        Bitmap preview = Bitmap.createBitmap(mWatchFace.getMaxWidth(), mWatchFace.getMaxHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(preview);
        canvas.drawColor(getResources().getColor(R.color.watch_preview_background_black));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (WatchFace.WidgetPosition position : mWatchFace.getWidgetsPositions()) {
            Widget widget = position.getWidget();
            Uri previewUri = widget.getPreviewImageUri();
            Bitmap image = previewUri == null ? null
                    : BitmapDecoder.decodeUri(getContext(), previewUri);
            if (image != null) {
                canvas.drawBitmap(image, null, new Rect(position.getX(), position.getY(),
                        position.getX() + widget.getWidth(), position.getY() + widget.getHeight()),
                        paint);
            }
        }

        // Saved under the CID, so a new preview replaces the old file.
        File file = new File(getContext().getFilesDir(), mWatchFace.getCid() + "_thumbnail.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            preview.compress(Bitmap.CompressFormat.PNG, 100, out);
            mWatchFace.setThumbnailUri(Uri.fromFile(file));
        } catch (IOException e) {
            if (Dbg.d()) {
                Dbg.e("Could not save watch face thumbnail to file", e);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    if (Dbg.d()) {
                        Dbg.e("Could not close watch face thumbnail file", e);
                    }
                }
            }
        }
    }

    /**
     * Removes all widgets. The caller tells the listener.
     */
    public void clearWatchFace() {
        if (mWatchFace != null) {
            mWatchFace.removeAllWidgets();
            syncWidgetViews();
        }
    }

    public void endHover() {
        if (mWatchFace != null) {
            mWatchFace.endHover();
            invalidate();
        }
    }

    /**
     * Marks the cells the dragged widget would cover at the drag position.
     */
    public void hover(WidgetView widgetView, DragEvent event) {
        if (mWatchFace != null) {
            Widget widget = widgetView.getWidget();
            boolean updated = mWatchFace.hover(widgetView,
                    toWatchFaceX(event.getX(), widget, true),
                    toWatchFaceY(event.getY(), widget, true));
            if (updated) {
                invalidate();
            }
        }
    }

    /**
     * Removes the widget from the watch face.
     *
     * @param pickup whether the widget is picked up to be dragged, so it can be dropped back
     * @return true if the widget was on the watch face
     */
    public boolean removeWidget(WidgetView widgetView, boolean pickup) {
        boolean removed = mWatchFace != null
                && mWatchFace.removeWidget(widgetView.getWidget(), pickup);
        if (removed) {
            onWidgetsChanged();
        }
        return removed;
    }

    /**
     * Puts a picked up widget back at the place it was picked up from.
     */
    public void dropPickedUpWidgetBack(WidgetView widgetView) {
        if (mWatchFace != null
                && mWatchFace.dropPickedUpWidgetBack(widgetView.getWidget()) != null) {
            onWidgetsChanged();
        }
    }

    /**
     * Adds the widget at the first free place.
     *
     * @return true if the widget was placed
     */
    public boolean addWidget(WidgetView widgetView) {
        boolean added = mWatchFace != null && mWatchFace.addWidget(widgetView.getWidget()) != null;
        if (added) {
            onWidgetsChanged();
        }
        return added;
    }

    /**
     * Adds the widget at a position of this view, snapped to the grid. If the place is taken, a
     * picked up widget goes back to where it came from.
     *
     * @param x x coordinate in this view
     * @param y y coordinate in this view
     * @param centered true if x and y are the centre of the widget, as for a drop of its drag
     *            shadow; false if they are its top left corner
     * @return true if the widget was placed
     */
    public boolean addWidget(WidgetView widgetView, float x, float y, boolean centered) {
        boolean added = false;
        if (mWatchFace != null) {
            Widget widget = widgetView.getWidget();
            added = mWatchFace.addWidget(toWatchFaceX(x, widget, centered),
                    toWatchFaceY(y, widget, centered), widget) != null;
        }
        if (added) {
            onWidgetsChanged();
        }
        return added;
    }

    private void onWidgetsChanged() {
        syncWidgetViews();
        if (getContext() instanceof WatchFaceChangeListener) {
            ((WatchFaceChangeListener) getContext()).onUpdated(mWatchFace);
        }
    }

    /**
     * Removes the views of widgets no longer on the watch face and adds views for the widgets
     * that have none.
     */
    private void syncWidgetViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            WidgetView child = (WidgetView) getChildAt(i);
            if (findPosition(child.getWidget()) == null) {
                removeViewAt(i);
            }
        }
        if (mWatchFace != null) {
            for (WatchFace.WidgetPosition position : mWatchFace.getWidgetsPositions()) {
                if (findWidgetView(position.getWidget()) == null) {
                    WidgetView widgetView = new WidgetView(getContext(), null);
                    widgetView.setWidget(position.getWidget(), false);
                    // A placed widget is picked up again with a long press.
                    widgetView.setOnLongClickListener(mLongPressListener);
                    addView(widgetView);
                }
            }
        }
        requestLayout();
        invalidate();
    }

    private WatchFace.WidgetPosition findPosition(Widget widget) {
        if (mWatchFace != null) {
            for (WatchFace.WidgetPosition position : mWatchFace.getWidgetsPositions()) {
                if (position.getWidget().equals(widget)) {
                    return position;
                }
            }
        }
        return null;
    }

    private WidgetView findWidgetView(Widget widget) {
        for (int i = 0; i < getChildCount(); i++) {
            WidgetView child = (WidgetView) getChildAt(i);
            if (widget.equals(child.getWidget())) {
                return child;
            }
        }
        return null;
    }

    private int getWatchFaceCellWidth() {
        return mWatchFace != null ? mWatchFace.getCellWidth() : CostanzaWatchFace.CELL_WIDTH;
    }

    private int getWatchFaceCellHeight() {
        return mWatchFace != null ? mWatchFace.getCellHeight() : CostanzaWatchFace.CELL_HEIGHT;
    }

    /** On-screen pixels per watch pixel. */
    private float getScale() {
        return mCellSize / getWatchFaceCellWidth();
    }

    private int toWatchFaceX(float x, Widget widget, boolean centered) {
        float watchX = x / getScale();
        if (centered) {
            watchX -= widget.getWidth() / 2f;
        }
        return Math.round(watchX);
    }

    private int toWatchFaceY(float y, Widget widget, boolean centered) {
        float watchY = y / getScale();
        if (centered) {
            watchY -= widget.getHeight() / 2f;
        }
        return Math.round(watchY);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = getScale();
        int width = Math.round(mNumColumns * mCellSize);
        int height = Math.round(mNumRows * getWatchFaceCellHeight() * scale);
        for (int i = 0; i < getChildCount(); i++) {
            WidgetView child = (WidgetView) getChildAt(i);
            Widget widget = child.getWidget();
            child.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(widget.getWidth() * scale),
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(widget.getHeight() * scale),
                            MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = getScale();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            WatchFace.WidgetPosition position = findPosition(((WidgetView) child).getWidget());
            if (position != null) {
                int left = Math.round(position.getX() * scale);
                int top = Math.round(position.getY() * scale);
                child.layout(left, top, left + child.getMeasuredWidth(),
                        top + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mWatchFace == null) {
            return;
        }
        float cellWidth = mCellSize;
        float cellHeight = mWatchFace.getCellHeight() * getScale();
        int[][] cells = mWatchFace.getCells();
        for (int i = 0; i < mWatchFace.getNumColnums(); i++) {
            for (int j = 0; j < mWatchFace.getNumRows(); j++) {
                float left = i * cellWidth;
                float top = j * cellHeight;
                mCellPaint.setColor(getCellColor(cells[i][j]));
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, mCellPaint);
                canvas.drawRect(left, top, left + cellWidth, top + cellHeight, mDashPaint);
            }
        }
    }

    private int getCellColor(int cellState) {
        int color;
        switch (cellState) {
            case WatchFace.USED:
                color = mUsedColor;
                break;
            case WatchFace.HOVER:
                color = mHoverColor;
                break;
            case WatchFace.CONFLICT:
                color = mConflictColor;
                break;
            case WatchFace.FREE:
            default:
                color = mFreeColor;
                break;
        }
        return color;
    }
}
