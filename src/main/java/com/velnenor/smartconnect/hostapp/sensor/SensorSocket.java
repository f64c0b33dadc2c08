package com.velnenor.smartconnect.hostapp.sensor;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class corresponds the socket for outgoing sensor-events to an
 * extension.
 */
public class SensorSocket {

    private String mSocketName;

    private LocalSocket mSocket;

    private DataOutputStream mOutStream;

    public SensorSocket(String socketName) {
        mSocketName = socketName;
    }

    /** @return the socket name */
    public String getSocketName() {
        return mSocketName;
    }

    /** @return the local socket */
    public LocalSocket getLocalSocket() {
        return mSocket;
    }

    /** @return the output stream */
    public DataOutputStream getOutStream() {
        return mOutStream;
    }

    /**
     * Open the socket and the outgoing stream.
     */
    public synchronized void openStream() {
        // Calling this again does nothing while a socket exists, even one whose connect failed.
        if (mSocket == null) {
            mSocket = new LocalSocket();
            try {
                // If connect fails, mSocket stays set and mOutStream stays null until closeStream
                // runs.
                mSocket.connect(new LocalSocketAddress(mSocketName));
                mOutStream = new DataOutputStream(mSocket.getOutputStream());
            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.e(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Close the stream and the socket.
     */
    public synchronized void closeStream() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                if (Dbg.d()) {
                    Dbg.e(e.getMessage(), e);
                }
            }
            // Both fields are cleared even when close throws, so the next openStream builds a
            // fresh socket.
            mSocket = null;
            mOutStream = null;
        }
    }
}
