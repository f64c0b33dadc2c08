/*
 * Concrete Wallpaper subclass whose constructor stores only the given cid.
 */
package com.velnenor.smartconnect.hostapp.costanza.wallpaper;

public class CostanzaWallpaper extends Wallpaper {

    private static final long serialVersionUID = 1L;

    public CostanzaWallpaper(int cid) {
        setCid(cid);
    }
}
