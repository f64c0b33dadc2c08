package com.velnenor.smartconnect.hostapp;

/**
 * Global configuration flags.
 */
public class Config {
    /**
     * Compile-time constant: callers inline it, so changing it means recompiling them.
     */
    public static final boolean PROTO_CHECK = true;
}
