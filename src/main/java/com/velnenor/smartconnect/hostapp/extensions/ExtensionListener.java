package com.velnenor.smartconnect.hostapp.extensions;

/**
 * Callback for asynchronous extension lookups, such as getExtensionByCid.
 */
public interface ExtensionListener {

    /**
     * Called when the request has been processed.
     *
     * @param resultCode The result of the request.
     * @param extensionFetched extension fetched. May be null.
     */
    void onDone(int resultCode, Extension extensionFetched);
}
