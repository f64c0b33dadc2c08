/*
 * Keeps a grid of cells for a watch face and places widgets on it, tracking which cells are taken
 * and which lie under a dragged widget. Each placed widget is a WidgetPosition. It snaps pixel
 * coordinates to whole cells and takes its span in cells from the widget's pixel size. Adding a
 * widget marks its cells USED and removing it frees them. A drag runs as removeWidget with pickup,
 * then repeated hover calls, then addWidget at the drop point, which falls back to
 * dropPickedUpWidgetBack when the target cells are taken. Only the position list and the scalar
 * fields are serialized; readResolve rebuilds the cell grid from that list.
 */
package com.velnenor.smartconnect.hostapp.costanza.widget;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.costanza.db.CidProvider;
import com.velnenor.smartconnect.hostapp.preferences.watchfaces.view.WidgetView;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Representation of a WatchFace which handles widget positions.
 */
public abstract class WatchFace implements Serializable {

    private final static long serialVersionUID = 1L;

    /** The CID of this watch face. */
    private int mCid;

    /** State flags for the occupation of a watch face cell. */
    public static final int FREE = 0x00, USED = 0x01, HOVER = 0x02, CONFLICT = 0x03;

    /** State flag for a watch widget cell. */
    public static final int WIDGET = 0x01;

    /** Display mode flag indicating black & white mode. */
    public static int DISPLAY_MODE_GRAYSCALE = 0x0001;

    /** Display mode flag indicating normal mode. */
    public static int DISPLAY_MODE_NORMAL = 0x0002;
    
    /**
     * Grid size in cells. init and readResolve derive the cells array and the maximum pixel size
     * from these, so later setters leave both as they were.
     */
    private int mNumColnums;
    private int mNumRows;

	/**
	 * Cell size in pixels, used both to snap pixel coordinates to cells and to turn a widget's
	 * pixel size into a span of cells.
	 */
	private int mCellHeight;
	private int mCellWidth;
    /**
     * Pixel limits equal to cell size times cell count, set in init; a widget larger in either
     * direction is refused before any grid search.
     */
    private int mMaxHeight;

    private int mMaxWidth;
    private int mDisplayId;
    /**
     * Bit set of DISPLAY_MODE_ flags, only stored and returned here.
     */
    private int mDisplayMode;

    /**
     * Occupancy grid indexed [column][row]; each entry combines the USED and HOVER bits, so a
     * hovered taken cell reads as CONFLICT (3). It is transient, so readResolve rebuilds it.
     */
    protected transient int[][] cells;
    /**
     * The persisted record of placed widgets; addWidgetPosition, removeWidget and removeAllWidgets
     * keep the USED bits in cells in step with it.
     */
    private ArrayList<WidgetPosition> widgetPositions;
    /**
     * Position a widget was taken from by a pickup, kept so that a failed drop can return the
     * widget there; cleared after an add or a drop.
     */
    private transient WidgetPosition mPickedUpWidgetPosition;

    /**
     * Position currently shown by hover, created on the first hover call and cleared by endHover
     * or onPause.
     */
    private transient WidgetPosition mHoverWidgetPosition;

    private String mName;
    /**
     * String form of the thumbnail Uri; this string is what gets serialized, and mThumbnailUri is
     * rebuilt from it on demand.
     */
    private String mThumbnailUriString;

    private transient Uri mThumbnailUri;

    /** Flag indicating if this watch face is selected in the GUI. */
    private boolean mIsSelected;

    /** Flag indicating if the watch face is used on accessory. */
    private boolean mIsInstalled;

    private boolean mIsMarkedForDeletion;

    /**
     * Wall-clock milliseconds of the last change made through adding, picking up or removing all
     * widgets.
     */
    private long mLastEditedTime;

    /**
     * With no grid sizes given, all counts stay zero, so init makes an empty grid with zero
     * maximum width and height.
     */
    public WatchFace() {
        init();
    }

    /**
     * Creates a watch face with the given grid.
     * @param numColumns the maximum number of columns in the grid
     * @param numRows the maximum number of rows in the grid
     * @param cellWidth the width of one cell in the grid
     * @param cellHeight the height of one cell in the grid
     */
    public WatchFace(int numColumns, int numRows, int cellWidth, int cellHeight) {
        mNumColnums = numColumns;
        mNumRows = numRows;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;

        // init is called after the sizes are set because it derives the grid and the pixel limits
        // from them. A subclass override of init runs before the subclass's own field
        // initializers.
        init();
    }

    /**
     * Resets the widget list and sizes the grid and limits from the current counts; for 5 columns
     * of 43 pixels the maximum width is 215.
     */
    protected void init() {
        setWidgetPositions(new ArrayList<WatchFace.WidgetPosition>());
        setMaxWidth(getCellWidth() * getNumColnums());
        setMaxHeight(getCellHeight() * getNumRows());

        cells = new int[mNumColnums][mNumRows];
    }

    public int getNumColnums() {
        return mNumColnums;
    }

    public void setNumColnums(int numColnums) {
        mNumColnums = numColnums;
    }

    public int getNumRows() {
        return mNumRows;
    }

    public void setNumRows(int numRows) {
        mNumRows = numRows;
    }

    public int getDisplayId() {
        return mDisplayId;
    }

    public void setDisplayId(int displayId) {
        mDisplayId = displayId;
    }

    public int getCellHeight() {
        return mCellHeight;
    }

    public void setCellHeight(int cellHeight) {
        mCellHeight = cellHeight;
    }

    public int getCellWidth() {
        return mCellWidth;
    }

    public void setCellWidth(int cellWidth) {
        mCellWidth = cellWidth;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    public void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
    }

    /**
     * 
     * Adds a Widget to the watch face positioned automatically.
     * 
     * @param widget the widget to be added.
     * @return the position if it could be added <code>null</code> otherwise.
     */
    public WidgetPosition addWidget(Widget widget) {
        WidgetPosition widgetPosition = null;
        if (widget == null) {
            if (Dbg.d()) {
                Dbg.d("Widget null, returning false");
            }
        } else if (widget.getWidth() <= 0 || widget.getHeight() <= 0) {
            if (Dbg.d()) {
                Dbg.d("Widget width/height 0, cannot be placed");
            }
        } else if (widget.getWidth() > mMaxWidth || widget.getHeight() > mMaxHeight) {
            if (Dbg.d()) {
                Dbg.d("Widget too big to fit on WatchFace");
            }
        } else {
            // findFreePosition throws when an equal widget is already listed, so a duplicate
            // returns null without touching the grid.
            try {
                widgetPosition = findFreePosition(widget);
            } catch (WidgetAddedException e) {
                if (Dbg.d()) {
                    Dbg.d("Widget: already on watch face" + widget.getName());
                }
                return null;
            }
            if (widgetPosition == null) {
                if (Dbg.d()) {
                    Dbg.d("No position found for widget: " + widget.getName());
                }
                widgetPosition = null;
            } else {
                if (Dbg.d()) {
                    Dbg.d("Placing widget: " + widgetPosition.toString());
                }
                // Only a found position is recorded and has its cells marked.
                addWidgetPosition(widgetPosition);
            }
        }

        return widgetPosition;
    }

    /**
     * Adds a Widget to a specific position on the watch face.
     * 
     * @param x x coordinate where to add, snapped to the grid
     * @param y y coordinate where to add, snapped to the grid
     * @param widget the widget to add
     * @return the widget position in case the position was free, otherwise the
     *         result of dropping the picked up widget back.
     */
    public WidgetPosition addWidget(int x, int y, Widget widget) {
        WidgetPosition widgetPosition = null;
        if (widget == null) {
            if (Dbg.d()) {
                Dbg.d("Widget null, returning false");
            }
        } else if (widget.getWidth() == 0 || widget.getHeight() == 0) {
            if (Dbg.d()) {
                Dbg.d("Widget width/height 0, cannot be placed");
            }
        } else if (widget.getWidth() > mMaxWidth || widget.getHeight() > mMaxHeight) {
            if (Dbg.d()) {
                Dbg.d("Widget too big to fit on WatchFace");
            }
        } else {
            // The constructor snaps x and y to the nearest cell, so the free check works on whole
            // cells; with 43-pixel cells an x of 64 lands in column 1 and an x of 65 in column 2.
            widgetPosition = new WidgetPosition(x, y, widget);
            if (Dbg.d()) {
                Dbg.d("Attempting to place widget: " + widgetPosition.toString());
            }
            if (isFree(widgetPosition)) {
                addWidgetPosition(widgetPosition);
            } else {
                // When the target cells are taken or off the grid, the widget goes back to where
                // it was picked up if it is the picked-up one; otherwise null is returned.
                widgetPosition = dropPickedUpWidgetBack(widget);
            }
        }

        return widgetPosition;
    }

    private void addWidgetPosition(WidgetPosition widgetPosition) {
        // Appends the position and marks its cells USED, replacing any hover bit in them, then
        // forgets the picked-up position because the drag is finished.
        setLastEditedTime();
        getWidgetsPositions().add(widgetPosition);
        setOccupiedState(USED, widgetPosition);
        mPickedUpWidgetPosition = null;
    }

    /**
     * Removes the Widget that is the parameter from the Watchface.
     * @param widget the widget to remove.
     * @param pickup whether the widget should be picked up and set to hover state.
     * @return true if the Widget was removed, false if the Widget wasn't present on the Watchface.
     */
    public boolean removeWidget(Widget widget, boolean pickup) {
        // Finds the first position holding an equal widget; if none matches, nothing changes and
        // false is returned.
        WidgetPosition positionToRemove = null;
        for (WidgetPosition widgetPosition : widgetPositions) {
            if (widgetPosition.getWidget().equals(widget)) {
                positionToRemove = widgetPosition;
                break;
            }
        }
        boolean removed = false;
        if (positionToRemove != null) {
            // The cells are freed before the hover paint, so the picked-up area shows as HOVER
            // rather than CONFLICT.
            setOccupiedState(FREE, positionToRemove);
            if (pickup) {
                // Kept so that a later failed drop can put the widget back in the same cells.
                mPickedUpWidgetPosition = positionToRemove;
                updateHover(mPickedUpWidgetPosition);
                setLastEditedTime();
            }
            // ArrayList.remove relies on WidgetPosition.equals, which compares only the start cell
            // and the span.
            removed = getWidgetsPositions().remove(positionToRemove);
        }

        return removed;
    }

    /**
     * Removes all widgets from the editor state.
     */
    public void removeAllWidgets() {
        // Clears the hover bits and the hover position first, then frees every cell by passing the
        // full grid as one span.
        endHover();
        getWidgetsPositions().clear();
        setLastEditedTime();
        setOccupiedState(FREE, 0, 0, mNumColnums, mNumRows);
    }

    /**
     * Java serialization calls this after reading. cells is transient and arrives null, so the
     * grid is rebuilt by marking USED for every stored position. Hover and picked-up state are
     * also transient and start out null.
     */
    Object readResolve() throws ObjectStreamException {
        cells = new int[mNumColnums][mNumRows];
        for (WidgetPosition position : widgetPositions) {
            setOccupiedState(USED, position);
        }

        return this;
    }

    /**
     * Drops the widget back at its previous place.
     * 
     * @param widget the widget that is dropped.
     * @return the {@link com.velnenor.smartconnect.hostapp.costanza.widget.WatchFace.WidgetPosition} that was dropped, if any.
     */
    public WidgetPosition dropPickedUpWidgetBack(Widget widget) {
        // Applies only when the given widget equals the picked-up one; otherwise nothing is
        // re-added.
        WidgetPosition droppedPosition;
        if (this.mPickedUpWidgetPosition == null
                || !widget.equals(this.mPickedUpWidgetPosition.getWidget())) {
            if (Dbg.d()) {
                Dbg.d("No need to drop a picked up widget");
            }
        } else {
            // The old cells may have been taken in the meantime, in which case the widget is not
            // placed and null is returned.
            if (isFree(this.mPickedUpWidgetPosition)) {
                droppedPosition = this.mPickedUpWidgetPosition;
                addWidgetPosition(droppedPosition);
                this.mPickedUpWidgetPosition = null;
                return droppedPosition;
            }
        }
        // Every path ends with no picked-up position, so a second drop call returns null.
        this.mPickedUpWidgetPosition = null;
        return null;
    }

    private void setOccupiedState(int state, WidgetPosition widgetPosition) {
        setOccupiedState(state, widgetPosition.startColumn, widgetPosition.startRow,
                widgetPosition.widthColumns, widgetPosition.heightRows);
    }

    private boolean isFree(WidgetPosition widgetPosition) {
        return isFree(widgetPosition.startColumn, widgetPosition.startRow,
                widgetPosition.widthColumns, widgetPosition.heightRows);
    }

    /**
     * Returns the top-left-most fit, scanning rows top to bottom and, within each row, columns
     * left to right. A widget that is already on the face raises WidgetAddedException instead.
     */
    public WidgetPosition findFreePosition(Widget widget) throws WidgetAddedException {
        for (WidgetPosition widgetPosition : widgetPositions) {
            if (widget.equals(widgetPosition.getWidget())) {
                throw new WidgetAddedException();
            }
        }

        // The position is built at cell 0:0 only to get the widget's span in cells; 86 by 34
        // pixels on 43 by 34 cells gives 2 by 1.
        WidgetPosition widgetPosition = new WidgetPosition(0, 0, widget);

        for (int j = 0; j < mNumRows; j++) {
            for (int i = 0; i < mNumColnums; i++) {
                boolean isFree = isFree(i, j, widgetPosition.widthColumns, widgetPosition.heightRows);
                if (isFree) {
                    // setPositionInCells converts the cell to pixels, and the snap in setPosition
                    // maps it back to the same cell.
                    widgetPosition.setPositionInCells(i, j);
                    return widgetPosition;
                }

            }
        }

        return null;
    }

    /**
     * Writes state into every cell of the span, replacing any bits already there. The test uses
     * the last column and row: on a 5-column grid, x 3 with width 2 ends at column 4 and is
     * written, while width 3 would end at column 5, so nothing is written.
     */
    private void setOccupiedState(int state, int x, int y, int widgetWidthColnums,
            int widgetWidthRows) {
        boolean isPositionWithinGridCordinates = true;
        int loopingUntilColnums = x + (widgetWidthColnums - 1);
        int loopingUntilRow = y + (widgetWidthRows - 1);
        if (loopingUntilColnums >= mNumColnums || loopingUntilRow >= mNumRows) {
            if (Dbg.w()) {
                Dbg.w("Can't set occupied positions, out of bounds");
            }
            isPositionWithinGridCordinates = false;
        }

        if (isPositionWithinGridCordinates) {
            for (int i = x; i <= loopingUntilColnums; i++) {
                for (int j = y; j <= loopingUntilRow; j++) {
                    cells[i][j] = state;
                    if (Dbg.d()) {
                        Dbg.d("Set as used, cell %d:%d ", i, j);
                    }
                }
            }
        }

    }

    /**
     * A span is free when it lies fully inside the grid and none of its cells has the USED bit; a
     * HOVER bit alone does not block it. For example, start 3:0 with 2 columns on a 5-column grid
     * checks columns 3 and 4 of row 0.
     */
    private boolean isFree(int startColnum, int startRow, int widgetWidthColnums, int widgetWidthRows) {
        boolean isFree = false;

        int loopingUntilColnums = startColnum + (widgetWidthColnums - 1);
        int loopingUntilRow = startRow + (widgetWidthRows - 1);
        if (loopingUntilColnums >= mNumColnums) {
            if (Dbg.d()) {
                Dbg.d("Widget not placed, sticks out to the right, x = %d, colnums= %d, loopingUntil = %d ",
                        startColnum, mNumColnums, loopingUntilColnums);
            }
        } else if (loopingUntilRow >= mNumRows) {
            if (Dbg.d()) {
                Dbg.d("Widget not placed, sticks out at bottom, x = %d, rows= %d, loopingUntil = %d ",
                        startRow, mNumRows, loopingUntilRow);
            }
        } else if (startColnum < 0) {
            if (Dbg.d()) {
                Dbg.d("Widget not placed, sticks out to left, x = %d, rows= %d, loopingUntil = %d ",
                        startRow, mNumRows, loopingUntilRow);
            }
        } else if (startRow < 0) {
            if (Dbg.d()) {
                Dbg.d("Widget not placed, sticks out at top, x = %d, rows= %d, loopingUntil = %d ",
                        startRow, mNumRows, loopingUntilRow);
            }
        } else {
            isFree = true;
            // The labelled break stops both loops at the first taken cell.
            outerloop: for (int i = startColnum; i <= loopingUntilColnums; i++) {
                for (int j = startRow; j <= loopingUntilRow; j++) {
                    if ((cells[i][j] & USED) != 0) {
                        isFree = false;
                        if (Dbg.d()) {
                            Dbg.d("Widget not placed, cell %d:%d was taken", i, j);
                        }
                        break outerloop;
                    }
                }
            }
            if (isFree && Dbg.d()) {
                Dbg.d("Widget is free to be placed starting in cell %d:%d", startColnum, startRow);
            }
        }
        return isFree;
    }

    /**
     * The first call creates the hover position for the view's widget and later calls move it. The
     * grid is repainted only when the snapped start cell changes, and that change is also the
     * return value.
     */
    public boolean hover(WidgetView widget, int x, int y) {
        boolean updated = false;
        if (mHoverWidgetPosition == null) {
            updated = true;
            mHoverWidgetPosition = new WidgetPosition(x, y, widget.getWidget());
        } else {
            updated = mHoverWidgetPosition.setPosition(x, y);
        }

        if (updated) {
            updateHover(mHoverWidgetPosition);
        }

        return updated;
    }

    /**
     * Clears all hover bits, then ORs HOVER into those cells of the span that lie on the grid, so
     * a widget dragged partly off the edge still shows its visible part; a USED cell under it
     * becomes CONFLICT.
     */
    private void updateHover(WidgetPosition widgetPosition) {
        clearHover();
        for (int i = widgetPosition.getStartColnum(); i <= widgetPosition.endColnum; i++) {
            if (i >= mNumColnums || i < 0) {
                continue;
            }
            for (int j = widgetPosition.getStartRow(); j <= widgetPosition.endRow; j++) {
                if (j >= mNumRows || j < 0) {
                    continue;
                }

                cells[i][j] = cells[i][j] | HOVER;
            }
        }
    }

    public void endHover() {
        clearHover();
        mHoverWidgetPosition = null;
    }

    /**
     * Masks out only the HOVER bit and leaves USED as it was.
     */
    public void clearHover() {

        for (int i = 0; i < mNumColnums; i++) {
            for (int j = 0; j < mNumRows; j++) {
                int hoverMask = ~HOVER;
                cells[i][j] = cells[i][j] & hoverMask;
            }
        }
    }
    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getThumbnailUriString() {
        return mThumbnailUriString;
    }
    
    /**
     * The Uri is transient, so after deserialization it is parsed lazily from the stored string;
     * with a null or empty string the result is null.
     */
    public Uri getThumbnailImageUri() {
        if (mThumbnailUri == null && !TextUtils.isEmpty(mThumbnailUriString)) {
            mThumbnailUri = Uri.parse(mThumbnailUriString);
        }
        return mThumbnailUri;
    }
    
    /**
     * This sets the full Uri as a Uri and as a String.
     * The Uri is for working locally and the String for saving permanently
     * @param thumbnail the full path uri
     */
    public void setThumbnailUri(Uri thumbnail) {
        // thumbnail must not be null, because its string form is taken at once.
        mThumbnailUri = thumbnail;
        mThumbnailUriString = mThumbnailUri.toString();
    }
    
    public void setThumbnailUriString(String thumbnailUriString) {
        mThumbnailUri = Uri.parse(thumbnailUriString);
        mThumbnailUriString = thumbnailUriString;
    }

    public ArrayList<WidgetPosition> getWidgetsPositions() {
        return widgetPositions;
    }

    public void setWidgetPositions(ArrayList<WidgetPosition> widgets) {
        widgetPositions = widgets;
    }

    /**
     * Inner class bound to its WatchFace, whose cell and grid sizes it uses; serializing it also
     * writes the enclosing face. x and y hold the snapped pixel origin, and the other fields hold
     * the start, the end and the span in cells.
     */
    public class WidgetPosition implements Serializable {

        private static final long serialVersionUID = 1L;

        private Widget widget;
        private int x, y;
        private int startColumn, startRow;
        private int endColnum;
        private int endRow;

        private int widthColumns;
        private int heightRows;

        public WidgetPosition(int x, int y, Widget widget) {
            setWidget(widget);
            setPosition(x, y);
        }

        /**
         * Returns false and leaves the position unchanged when the cell lies past the grid's right
         * or bottom edge.
         */
        public boolean setPositionInCells(int columnX, int rowY) {
            boolean isPositionWithinGridCordinates = false;
            if (columnX < mNumColnums && rowY < mNumRows) {
                setPosition(columnX * mCellWidth, rowY * mCellHeight);
                isPositionWithinGridCordinates = true;
            }

            return isPositionWithinGridCordinates;
        }

        public Widget getWidget() {
            return widget;
        }

        /**
         * The span is the pixel size rounded up to whole cells: a widget 50 pixels wide on
         * 43-pixel cells takes 2 columns. The constructor calls this before setPosition, which
         * needs the span to compute the end cell.
         */
        public void setWidget(Widget widget) {
            this.widget = widget;

            if (widget == null) {
                widthColumns = 0;
                heightRows = 0;
            } else {
                widthColumns = (int) Math.ceil((double) widget.getWidth() / mCellWidth);
                heightRows = (int) Math.ceil((double) widget.getHeight() / mCellHeight);
            }

        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getStartColnum() {
            return startColumn;
        }

        public int getWidthColnums() {
            return widthColumns;
        }

        public int getHeightRows() {
            return heightRows;
        }

        public int getStartRow() {
            return startRow;
        }

        /**
         * Sets a position on the widget class, snapped to the nearest cell.
         * 
         * @param x the x coordinate
         * @param y the y coordinate
         * @return true if the start column or start row changed.
         */
        private boolean setPosition(int x, int y) {
            int oldStartColnum = startColumn;
            int oldStartRow = startRow;

            // Adding half a cell before the integer division rounds to the nearest cell: with
            // 43-pixel cells, x 64 gives 85 / 43 = 1 and x 65 gives 86 / 43 = 2. Java division
            // truncates toward zero, so any x down to -63 still gives column 0.
            startColumn = (mCellWidth / 2 + x) / mCellWidth;
            startRow = (mCellHeight / 2 + y) / mCellHeight;

            this.x = startColumn * mCellWidth;
            this.y = startRow * mCellHeight;

            // Without a widget the span is zero and the end cells keep their previous values.
            if (widget != null) {
                endColnum = startColumn + (widthColumns - 1);
                endRow = startRow + (heightRows - 1);
            }
            if (Dbg.v()) {
                Dbg.v("Location in cells for : " + x + ":" + y + " is: " + startColumn + ":" + startRow);
            }

            // In the constructor the comparison is with the default 0:0, so a position snapped to
            // cell 0:0 reports false.
            return (oldStartColnum != startColumn) || (oldStartRow != startRow);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            String returnString = String.format(
                    "WidgetPosition %s. size: %d:%d in location %d:%d",
                    widget == null ? "" : widget.getName(), widthColumns, heightRows, startColumn,
                    startRow);
            return returnString;
        }

        /**
         * Hash and equality use only the start cell and the span, not the widget or the pixel
         * coordinates, so widgets of equal size at the same cell compare equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + heightRows;
            result = prime * result + startColumn;
            result = prime * result + startRow;
            result = prime * result + widthColumns;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEquals = true;
            if (this == obj) {
                isEquals = true;
            } else if (obj == null) {
                isEquals = false;
            } else if (getClass() != obj.getClass()) {
                isEquals = false;
            } else {
                WidgetPosition other = (WidgetPosition) obj;
                if (heightRows != other.heightRows) {
                    isEquals = false;
                } else if (startColumn != other.startColumn) {
                    isEquals = false;
                } else if (startRow != other.startRow) {
                    isEquals = false;
                } else if (widthColumns != other.widthColumns) {
                    isEquals = false;
                }
            }

            return isEquals;
        }

    }

    /**
     * Returns the live grid rather than a copy, so callers see USED and hover changes as they
     * happen.
     */
    public int[][] getCells() {
        return cells;
    }

    public int getCid() {
        return mCid;
    }

    protected void setCid(int cid) {
        this.mCid = cid;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * Watch faces are identified by CID alone, which matches equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCid;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = true;
        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (getClass() != obj.getClass()) {
            isEquals = false;
        } else {
            WatchFace other = (WatchFace) obj;
            if (mCid != other.mCid) {
                isEquals = false;
            }
        }

        return isEquals;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }
    
    /**
     * CIDs below CidProvider.CID_START_VALUE count as native.
     */
    public boolean isNative() {
        return mCid < CidProvider.CID_START_VALUE;
    }
    public boolean isInstalled() {
        return mIsInstalled;
    }
    
    public void setInstalled(boolean isInstalled) {
        this.mIsInstalled = isInstalled;
    }

    public void markForDeletion() {
        mIsMarkedForDeletion = true;
    }
    
    public boolean isMarkedForDeletion() {
        return mIsMarkedForDeletion;
    }
    
    public long getLastEditedTime() {
        return mLastEditedTime;
    }
    
    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    public void setLastEditedTime() {
        mLastEditedTime = System.currentTimeMillis();
    }

    /**
     * Clears the picked up and hover state.
     */
    public void onPause() {
        // Drops only the references; hover bits already painted into cells stay until clearHover
        // or endHover runs.
        mPickedUpWidgetPosition = null;
        mHoverWidgetPosition = null;
    }
    
    /**
     * Non-static inner exception, so it can only be created through a WatchFace instance, as
     * findFreePosition does.
     */
    public class WidgetAddedException extends Exception {

    }
}
