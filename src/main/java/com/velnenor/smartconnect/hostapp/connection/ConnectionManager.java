package com.velnenor.smartconnect.hostapp.connection;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Connection interface.
 */
public interface ConnectionManager {

    /**
     * Starts accepting incoming connections. This allows a local server socket to be opened and if
     * the remote device is already connected it will connect. Calling this method does not
     * guarantee connection. Use the connection listener to register for connection events.
     */
    void startAcceptingConnections();

    /**
     * Stops accepting incoming connections. This closes the local server socket.
     */
    void stopAcceptingConnections();

    /**
     * Closes the current connection socket and triggers a disconnect event.
     */
    void closeActiveConnection();

    /**
     * Connects to the device with the given address.
     * 
     * @param to The address of the remote device.
     */
    void connect(String to);

    /**
     * Closes the socket and opens up for reconnection.
     */
    void reconnect();

    /**
     * To call when the ConnectionManager should be shut down.
     */
    void shutDown();

    /**
     * If the connection controller is accepting incoming connections.
     * 
     * @return True if accepting incoming connections, false otherwise.
     */
    boolean isAcceptingConnections();

    /**
     * Checks if there is an active connection.
     * 
     * @return If the connection controller has an active connection.
     */
    boolean isConnected();

    /**
     * Adds a listener that will receive when the connection has been connected or disconnected.
     * 
     * @param l The listener to call back to.
     */
    void addConnectionListener(ConnectionListener l);

    /**
     * Removes a listener.
     * 
     * @param l The listener to remove
     */
    void removeConnectionListener(ConnectionListener l);

    /**
     * Gets the input stream of the active connection.
     * 
     * @return The input stream from the socket.
     */
    InputStream getInputStream();

    /**
     * Gets the output stream of the active connection.
     * 
     * @return The output stream from the socket.
     */
    OutputStream getOutputStream();

    /**
     * Gets the address of the connected device.
     * 
     * @return The remote address if a connection is present.
     */
    String getRemoteAddress();
}
