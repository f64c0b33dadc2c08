package com.velnenor.smartconnect.hostapp.extensions;

/**
 * Looks up extensions by CID, the accessory-side identifier, either directly or through an
 * ExtensionListener callback.
 */
public interface ExtensionByCidProvider {

    /**
     * Get the extension associated with the given CID.
     *
     * @param cid The CID.
     * @return The extension, or <code>null</code> if not found.
     */
    Extension getExtensionByCid(int cid);

    /**
     * Get the extension associated with the given CID and notifies
     * the listener of the result.
     *
     * @param cid The CID.
     * @param extListener The listener.
     */
    void getExtensionByCid(int cid, ExtensionListener extListener);
}
