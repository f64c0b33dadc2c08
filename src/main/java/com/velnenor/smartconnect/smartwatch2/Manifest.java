package com.velnenor.smartconnect.smartwatch2;

/**
 * Helper class to quickly access permissions that are defined in the manifest XML
 */
public final class Manifest {
    /**
     * Manifest permission inner class
     */
    public static final class permission {
        /**
         * Must match the manifest's permission name exactly, since permissions compare by string.
         */
        public static final String HOSTAPP_PERMISSION =
                "com.sonyericsson.extras.liveware.aef.HOSTAPP_PERMISSION";
    }
    
}
