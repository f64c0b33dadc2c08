package com.velnenor.smartconnect.hostapp.extensions.control;

/**
 * A callback interface used to signal when rendering is complete.
 */
public interface RenderListener {

    /**
     * This notification is called when rendering is complete.
     */
    void onRendered();
}
