/*
 * Declares operations to request, perform and track factory resets through a flag.
 */
package com.velnenor.smartconnect.hostapp.costanza;

public interface FactoryResetter {

    void requestTotalReset();

    boolean getResetFlag();

    void clearResetFlag();

    void requestReset();

    void performReset();


}
