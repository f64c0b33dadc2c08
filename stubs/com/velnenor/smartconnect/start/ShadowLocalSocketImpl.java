/*
 * Stands in for the device's local (Unix-domain) sockets, whose native LocalSocketImpl does not
 * run on the host: a Robolectric shadow of android.net.LocalSocketImpl, so LocalServerSocket and
 * LocalSocket work as in-memory connected pipes keyed by the socket name. A server binds the
 * name; a client connecting to it gets a pair of pipes (one a direction) whose other ends wait
 * for the server's accept. Registered for all tests in src/test/resources/robolectric.properties.
 */
package com.velnenor.smartconnect.start;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {

    /** Bound names, each with the connections waiting for accept. */
    private static final Map<String, BlockingQueue<ShadowLocalSocketImpl>> sBound =
            new ConcurrentHashMap<String, BlockingQueue<ShadowLocalSocketImpl>>();

    private String mBoundName;
    private InputStream mIn;
    private OutputStream mOut;

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        if (sBound.putIfAbsent(address.getName(),
                new LinkedBlockingQueue<ShadowLocalSocketImpl>()) != null) {
            throw new IOException("Address already in use");
        }
        mBoundName = address.getName();
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void connect(LocalSocketAddress address, int timeout) throws IOException {
        BlockingQueue<ShadowLocalSocketImpl> pending = sBound.get(address.getName());
        if (pending == null) {
            throw new IOException("Connection refused");
        }
        ShadowLocalSocketImpl peer = new ShadowLocalSocketImpl();
        PipedInputStream in = new PipedInputStream(65536);
        PipedInputStream peerIn = new PipedInputStream(65536);
        mIn = in;
        mOut = new PipedOutputStream(peerIn);
        peer.mIn = peerIn;
        peer.mOut = new PipedOutputStream(in);
        pending.add(peer);
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket)
            throws IOException {
        ShadowLocalSocketImpl accepted = Shadow.extract(socket);
        try {
            ShadowLocalSocketImpl peer = sBound.get(mBoundName).take();
            accepted.mIn = peer.mIn;
            accepted.mOut = peer.mOut;
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        if (mIn == null) {
            throw new IOException("socket not connected");
        }
        return mIn;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (mOut == null) {
            throw new IOException("socket not connected");
        }
        return mOut;
    }

    @Implementation
    protected void close() throws IOException {
        if (mBoundName != null) {
            sBound.remove(mBoundName);
            mBoundName = null;
        }
        if (mIn != null) {
            mIn.close();
            mOut.close();
        }
    }
}
