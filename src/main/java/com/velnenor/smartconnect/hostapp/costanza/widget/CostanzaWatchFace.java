package com.velnenor.smartconnect.hostapp.costanza.widget;

/**
 * Watchface information which is kept by the app and specific to the implemented
 * accessory.
 */
public class CostanzaWatchFace extends WatchFace {

    private static final long serialVersionUID = 1L;

    /** Cell size of the watchface grid. */
    public static final int CELL_WIDTH = 43, CELL_HEIGHT = 34;

    public CostanzaWatchFace(int cid) {
        // Fixed 5 by 5 grid, so the largest accepted widget is 215 by 170 pixels (5×43, 5×34).
        super(5, 5, CELL_WIDTH, CELL_HEIGHT);
        setCid(cid);
    }

    @Override
    protected void init() {
        super.init();
        setDisplayMode(DISPLAY_MODE_GRAYSCALE | DISPLAY_MODE_NORMAL);
    }
}
