/*
 * Abstract base for a message transport: subclasses supply read and write, while the native
 * protocol library, loaded when the class initializes, packs and unpacks CostanzaMessage objects.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import java.io.IOException;

public abstract class Proto {

    static {
        System.loadLibrary("protocol");
    }

    protected abstract CostanzaMessage read();

    protected abstract void write(CostanzaMessage msg) throws IOException;

    protected abstract void write(byte[] buf) throws IOException;

    public Proto() {
        // Runs before any subclass field initializers, so native state exists before pack or
        // unpack can be called.
        init();
    }

    private native void init();

    /**
     * Synchronized on the instance, so threads sharing one Proto run pack and unpack one at a
     * time.
     */
    protected synchronized native byte[][] pack(CostanzaMessage msg);

    protected synchronized native CostanzaMessage unpack(byte[] msg);
}
