/*
 * Drives CommunicationManager over an in-memory connection. The test writes the bytes the manager
 * reads into a pipe and collects what the manager writes in a byte buffer. It then splits that
 * output into length-prefixed frames and unpacks them with the protocol codec, playing the
 * accessory. Setup gives the manager message ids that count up from 101. Each test starts traffic
 * by calling the listener the manager registered on the fake connection. The tests cover outgoing
 * order and framing, dispatch of incoming messages by type, reconnect on a bad frame length, and
 * dropping a message that can't be packed.
 */
package com.velnenor.smartconnect.hostapp.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnenor.smartconnect.hostapp.costanza.db.MessageIdProvider;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.Proto;
import com.velnenor.smartconnect.hostapp.protocol.RequestFactoryReset;
import com.velnenor.smartconnect.hostapp.protocol.ResourceFotaBlock;
import com.velnenor.smartconnect.hostapp.protocol.ResponseFota;
import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    /** The accessory's end of the codec. */
    public static class Accessory extends Proto {
        /**
         * The I/O hooks do nothing; the test uses only the codec, through frames and message.
         */
        @Override
        protected CostanzaMessage read() {
            return null;
        }

        @Override
        protected void write(CostanzaMessage msg) {
        }

        @Override
        protected void write(byte[] buf) {
        }

        /**
         * One message may come back as several frames, and each is written to the pipe in turn.
         */
        public byte[][] frames(CostanzaMessage msg) {
            return pack(msg);
        }

        /**
         * The result can be null, and received skips null results.
         */
        public CostanzaMessage message(byte[] frame) {
            return unpack(frame);
        }
    }

    /** A connection whose input the test feeds and whose output it keeps. */
    static class Connection implements ConnectionManager {
        /**
         * The manager reads what the test writes here through in. The pipe holds 4096 bytes, so a
         * write blocks while that many bytes are still unread.
         */
        final PipedOutputStream toHost = new PipedOutputStream();
        /**
         * It is volatile because tearDown clears it from the test thread while the manager may
         * still be reading on its own thread.
         */
        volatile InputStream in;
        /**
         * ByteArrayOutputStream methods are synchronized, so received can take toByteArray
         * snapshots while the manager is writing.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * It starts with no permits, so each tryAcquire waits for one reconnect call.
         */
        final Semaphore reconnects = new Semaphore(0);
        ConnectionListener listener;

        Connection() throws IOException {
            in = new PipedInputStream(toHost, 4096);
        }

        public void startAcceptingConnections() {}
        public void stopAcceptingConnections() {}
        public void closeActiveConnection() {}
        public void connect(String to) {}
        public void reconnect() {
            reconnects.release();
        }
        public void shutDown() {}
        public boolean isAcceptingConnections() {
            return true;
        }
        public boolean isConnected() {
            return true;
        }
        /**
         * Only the latest listener is kept, and the tests call its onConnected to begin.
         */
        public void addConnectionListener(ConnectionListener l) {
            listener = l;
        }
        public void removeConnectionListener(ConnectionListener l) {}
        public InputStream getInputStream() {
            return in;
        }
        public OutputStream getOutputStream() {
            return out;
        }
        public String getRemoteAddress() {
            return "00:11:22:33:44:55";
        }
    }

    private final Accessory mAccessory = new Accessory();
    /**
     * incrementAndGet hands out 101 first and 102 next, which are the ids the first test expects.
     */
    private final AtomicInteger mIds = new AtomicInteger(100);
    private Connection mConnection;
    private CommunicationManager mManager;

    @Before
    public void setUp() throws IOException {
        mManager = new CommunicationManager(RuntimeEnvironment.getApplication(), "1.0", null,
                new MessageIdProvider() {
                    @Override
                    public int getNewMessageId() {
                        return mIds.incrementAndGet();
                    }
                }, null);
        mConnection = new Connection();
        mManager.setConnectionManager(mConnection);
    }

    @After
    public void tearDown() throws IOException {
        // Closing the writing end lets a reader blocked on the pipe see end of stream once the
        // buffer is drained.
        mConnection.in = null;
        mConnection.toHost.close();
    }

    /** The factory reset probe and a queued FOTA block leave as frames the accessory unpacks. */
    @Test
    public void queuedMessagesReachTheOutputStreamAsFrames() throws Exception {
        ResourceFotaBlock block = new ResourceFotaBlock(0x00100042, -1);
        // Frames are at most 1024 bytes, so 3000 bytes of data cannot fit in one frame and the
        // block spans several.
        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 0x5a);
        block.setData(data);
        mManager.sendFotaMessages(block);
        // The block is queued before the link comes up. It still leaves ahead of the probe and
        // takes id 101, and the probe gets 102.
        mConnection.listener.onConnected();

        List<CostanzaMessage> received = received(2, 5000);
        assertEquals(2, received.size());
        ResourceFotaBlock sentBlock = (ResourceFotaBlock) received.get(0);
        assertEquals(101, sentBlock.getMessageId());
        assertEquals(0x00100042, sentBlock.getCid());
        assertArrayEquals(data, sentBlock.getData());
        RequestFactoryReset probe = (RequestFactoryReset) received.get(1);
        assertEquals(Types.TYPE_FACTORY_RESET_REQ, probe.getType());
        assertEquals(102, probe.getMessageId());
        assertEquals(RequestFactoryReset.ACTION_INFO, probe.getAction());
    }

    /** A frame from the accessory reaches the listener of its type; an unreadable one is skipped. */
    @Test
    public void receivedFramesReachTheListenerOfTheirType() throws Exception {
        final BlockingQueue<CostanzaMessage> heard = new LinkedBlockingQueue<CostanzaMessage>();
        mManager.registerMessageListener(new CommunicationManager.CostanzaMessageListener() {
            @Override
            public int getMessageTypeToListenFor() {
                return Types.TYPE_FOTA_RSP;
            }

            @Override
            public void onMessage(CostanzaMessage cmsg) {
                heard.add(cmsg);
            }
        });
        mConnection.listener.onConnected();

        ResponseFota response = new ResponseFota(7);
        response.setAction(2);
        response.setValue(-3);
        // The first four bytes give a length of 10, the exact size of this chunk. The frame is
        // well bounded but unreadable, and it must be skipped without losing the response that
        // follows.
        mConnection.toHost.write(new byte[] {10, 0, 0, 0, 0x34, 0x12, 1, 0, 0, 0});
        for (byte[] frame : mAccessory.frames(response)) {
            mConnection.toHost.write(frame);
        }
        mConnection.toHost.flush();

        // If nothing arrives within five seconds, poll returns null and the next line fails.
        ResponseFota got = (ResponseFota) heard.poll(5, TimeUnit.SECONDS);
        assertEquals(7, got.getMessageId());
        assertEquals(2, got.getAction());
        assertEquals(-3, got.getValue());
    }

    /** A length below the header size or above 1024 loses the frame bounds: reconnect. */
    @Test
    public void badFrameLengthReconnects() throws Exception {
        mConnection.listener.onConnected();
        // Bytes 3,0,0,0 give a length of 3, below the header size. Later, 1,4,0,0 give 1 + 4×256 =
        // 1025, one past 1024. Each must cause its own reconnect.
        mConnection.toHost.write(new byte[] {3, 0, 0, 0});
        mConnection.toHost.flush();
        assertTrue(mConnection.reconnects.tryAcquire(5, TimeUnit.SECONDS));
        mConnection.toHost.write(new byte[] {1, 4, 0, 0});
        mConnection.toHost.flush();
        assertTrue(mConnection.reconnects.tryAcquire(5, TimeUnit.SECONDS));
    }

    /** A message that can't be packed is dropped: what follows it goes out once. */
    @Test
    public void anUnpackableMessageIsDropped() throws Exception {
        // The instance initializer sets a type that, per this test, the codec cannot pack.
        mManager.sendFotaMessages(new CostanzaMessage(-1) {
            {
                type = 0x7ffe;
            }
        });
        mConnection.listener.onConnected();

        // The second call starts again at offset 0 and rereads the same output. Finding only one
        // message in 300 ms shows that the dropped message wrote nothing and the probe went out
        // once.
        assertEquals(1, received(1, 5000).size());
        List<CostanzaMessage> received = received(2, 300);
        assertEquals(1, received.size());
        assertEquals(Types.TYPE_FACTORY_RESET_REQ, received.get(0).getType());
    }

    /** The messages written so far, once count have come or the time is up. */
    private List<CostanzaMessage> received(int count, long millis) throws InterruptedException {
        // Frames are read in a loop. Each starts with a four-byte length that counts the whole
        // frame, header included, so offset jumps by that length to reach the next frame.
        List<CostanzaMessage> received = new ArrayList<CostanzaMessage>();
        long end = System.currentTimeMillis() + millis;
        int offset = 0;
        while (received.size() < count && System.currentTimeMillis() < end) {
            byte[] out = mConnection.out.toByteArray();
            // Because of short-circuit evaluation, the length is read only once four bytes exist.
            // Until the whole frame has arrived, the loop sleeps and takes a new snapshot.
            if (out.length - offset < 4 || out.length - offset < length(out, offset)) {
                Thread.sleep(10);
                continue;
            }
            int length = length(out, offset);
            assertTrue(length <= 1024);
            CostanzaMessage msg = mAccessory.message(Arrays.copyOfRange(out, offset, offset + length));
            offset += length;
            if (msg != null) {
                received.add(msg);
            }
        }
        return received;
    }

    private static int length(byte[] b, int offset) {
        // The length is read little-endian: bytes 10,0,0,0 give 10, and 1,4,0,0 give 1025. Masking
        // with 0xff stops negative bytes from sign-extending.
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16
                | (b[offset + 3] & 0xff) << 24;
    }
}
