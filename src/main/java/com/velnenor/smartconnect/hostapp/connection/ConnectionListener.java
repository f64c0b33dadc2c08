package com.velnenor.smartconnect.hostapp.connection;

/**
 * A simple listener responding to when a connection has been connected or disconnected.
 */
public interface ConnectionListener {

    /**
     * Called when the socket has been connected.
     */
    void onConnected();

    /**
     * Called when the socket has been disconnected.
     */
    void onDisconnected();
}
