package com.velnenor.smartconnect.hostapp.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface describing a connection.
 */
public interface Connection {
    /**
     * Closes the connection and all internal resources. This will also close the
     * IO streams.
     */
    void close();

    /**
     * Compares another connection object for if the connect to the same
     * endpoint
     * 
     * @param otherConnection The connection object to compare with.
     * 
     * @return True if the connection works against the same endpoint.
     */
    boolean isSameEndpoint(Connection otherConnection);

    /**
     * Gets the input stream for the connection.
     * 
     * @return The input stream from the connection socket.
     * @exception IOException if an I/O error occurs when creating the input
     *            stream, the socket is closed, the socket is not connected, or
     *            the socket input has been shutdown using shutdownInput()
     */
    InputStream getInputStream() throws IOException;

    /**
     * Gets the output stream for the connection.
     * 
     * @return The output stream from the connection socket.
     * @exception IOException if an I/O error occurs while creating the output
     *            stream or if the socket is not connected.
     */
    OutputStream getOutputStream() throws IOException;
}
