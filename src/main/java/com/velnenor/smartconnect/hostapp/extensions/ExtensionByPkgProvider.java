package com.velnenor.smartconnect.hostapp.extensions;

/**
 * Provides methods to access extensions by package name.
 */
public interface ExtensionByPkgProvider {

    /**
     * Get the control extension that matches the given extension package
     * name.
     *
     * @param packageName The package name to search for.
     * @return The control extension, or <code>null</code> if not found.
     */
    Extension getCtrlExtension(String packageName);

    /**
     * Get the extension that matches the given extension package
     * name.
     *
     * @param packageName The package name to search for.
     * @return The extension or <code>null</code> if not found.
     */
    Extension getExtension(String packageName);

}
