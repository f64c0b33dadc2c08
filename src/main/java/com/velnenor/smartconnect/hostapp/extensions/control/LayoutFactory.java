package com.velnenor.smartconnect.hostapp.extensions.control;

/**
 * Assembles an AU layout.
 */
public interface LayoutFactory {

    /**
     * Assembles an AU layout.
     *
     * @param displayData Data used to assemble a layout.
     * @return The assembled layout.
     */
    AccessoryScreenLayout assembleLayout(DisplayData displayData);
}
