package com.velnenor.smartconnect.hostapp.extensions;

/**
 * Looks up extensions by the API registration ID each Extension carries.
 */
public interface ExtensionByApiRegistrationProvider {

    /**
     * Get the extension associated with the given API registration ID.
     *
     * @param apiRegistrationId The API registration ID.
     * @return The extension, or <code>null</code> if not found.
     */
    Extension getExtensionByApiRegistrationId(int apiRegistrationId);
}
