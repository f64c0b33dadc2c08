/*
 * Runs a background thread that accepts TCP connections on the loopback address, sends a welcome
 * text, and forwards each non-empty line it receives as bytes to the application's
 * DebugEventManager. The fragment's lifecycle controls the thread through mReady and mQuiting,
 * which are guarded by the thread object's monitor. onActivityCreated sets ready, onDetach clears
 * it so the thread blocks between reads, and onDestroy marks quitting so run ends and the
 * listening socket closes. Accepts and reads time out, so the loop checks these flags again at
 * least every CONNECTION_TIMEOUT milliseconds.
 */
package com.velnenor.smartconnect.hostapp.debugevents;

import android.app.Fragment;
import android.os.Bundle;

import com.velnenor.smartconnect.hostapp.costanza.CostanzaHostApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServerFragment extends Fragment  {

    protected static final int TCP_SERVER_PORT = 58616;

    /**
     * Timeout in milliseconds for both accept and reads; it limits how long the thread takes to
     * notice a change of the lifecycle flags.
     */
    protected static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Read and written only while holding mTcpServer's monitor, which also carries the wait/notify
     * handshake.
     */
    boolean mReady = false;
    boolean mQuiting = false;

    /**
     * Set on the UI thread and read on the server thread, hence volatile.
     */
    private volatile CostanzaHostApplication mHostApp;

    private void setReady(final boolean shouldBeReady) {
        synchronized (mTcpServer) {
            mReady = shouldBeReady;
            // Wakes the server thread if it is blocked in isReadyAndNotQuitting.
            mTcpServer.notify();
        }
    }

    private void quitServer() {
            synchronized (mTcpServer) {
                mReady = false;
                mQuiting = true;
                mTcpServer.notify();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means onCreate runs once per fragment, so the thread is started
        // only once; starting it a second time would throw.
        setRetainInstance(true);

        mTcpServer.start();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored before ready is set, so the server thread never forwards a command while the
        // application reference is still unset.
        mHostApp = (CostanzaHostApplication) getActivity().getApplicationContext();
        setReady(true);
    }

    @Override
    public void onDestroy() {
        quitServer();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        setReady(false);
        super.onDetach();
    }

    final Thread mTcpServer = new Thread() {

        private final String WELCOME_MESSAGE = "Debug console for Costanza." + System.getProperty("line.separator")
                + "Connection will be closed when you leave the log (hit the \"Back\" button on your phone."
                + System.getProperty("line.separator") + System.getProperty("line.separator")
                + "Please issue commands:" + System.getProperty("line.separator");

        private boolean isClosing;
        private ServerSocket serverSocket;
        private Socket socket;
        private BufferedReader reader;

        @Override
        public void run() {
            serverSocket = null;
            // Each outer pass serves one client; the inner loop reads lines until the client
            // closes, a read fails, or the fragment stops being ready.
            while (isReadyAndNotQuitting()) {
                // If accept times out, isClosing is set, the inner loop is skipped and the outer
                // loop waits for a connection again.
                waitForConnection();
                while (!isClosing) {
                    if(isReadyAndNotQuitting()) {
                        receiveMessage();
                    } else {
                        isClosing = true;
                    }
                }
                closeReceiver();
            }
            // Reached only when quitting; it closes the client and also the listening socket that
            // was kept open across clients.
            closeConnection();
        }

        private void closeConnection() {
            closeReceiver();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    // Do nothing.
                } finally {
                    serverSocket = null;
                }
            }
        }

        private void closeReceiver() {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // Do nothing.
                } finally {
                    socket = null;
                }
            }
        }

        private void receiveMessage() {
            if (socket != null) {
                try {
                    String cmd = reader.readLine();
                    if (cmd != null) {
                        // Trimming drops surrounding whitespace and any stray line breaks, so
                        // blank lines are ignored.
                        cmd = cmd.replace("\n", "").replace("\r", "").trim();
                        if (cmd.length() > 0) {
                            DebugEventManager debugEventManager = getDebugEventManager();
                            // The command is sent as bytes in the platform default charset.
                            debugEventManager.sendDebugCommand(cmd.getBytes());
                         }
                    } else {
                        // A null line means the client closed its side of the stream.
                        isClosing = true;
                    }
                } catch (InterruptedIOException iioe) {
                    // Normal case. It was just a timeout. Next loop will take care of canceling.
                    // Do nothing.
                } catch (IOException e) {
                    isClosing = true;
                }
            }
        }

        private void waitForConnection() {
            socket = null;
            try {
                if(serverSocket == null) {
                    // getByName(null) gives the loopback address, so only connections from the
                    // device itself are accepted; a backlog of 0 uses the default queue size.
                    serverSocket = new ServerSocket(TCP_SERVER_PORT, 0, InetAddress.getByName(null));
                    serverSocket.setSoTimeout(CONNECTION_TIMEOUT);
                }
                socket = serverSocket.accept();
                socket.setSoTimeout(CONNECTION_TIMEOUT);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                out.write(WELCOME_MESSAGE);
                out.flush();
                // Cleared only after a client is connected and greeted, so the inner loop runs for
                // this client.
                isClosing = false;

            } catch (InterruptedIOException iioe) {
                isClosing = true;
            } catch (IOException e) {
                isClosing = true;
            }
        }

        /**
         * Blocks until the server is ready; returns false once it is quitting.
         */
        private boolean isReadyAndNotQuitting() {
            synchronized (mTcpServer) {
                // While ready it returns true at once; while not ready it waits, and returns false
                // only when quitServer has set quitting, which also clears ready.
                while (!mReady) {
                    if (mQuiting) {
                        return false;
                    } else {
                        try {
                            // An interrupt is ignored; the loop checks the flags again and keeps
                            // waiting.
                            mTcpServer.wait();
                        } catch (InterruptedException e) { }
                    }
                }
            }
            return true;
        }

    };

    private DebugEventManager getDebugEventManager() {
        CostanzaHostApplication hostApp = mHostApp;

        // Relies on mHostApp having been set in onActivityCreated before the thread was marked
        // ready.
        return hostApp.getDebugEventManager();
    }

}
