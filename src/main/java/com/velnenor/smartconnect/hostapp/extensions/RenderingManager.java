package com.velnenor.smartconnect.hostapp.extensions;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CostanzaMessageSender;
import com.velnenor.smartconnect.hostapp.costanza.res.CostanzaResourceProvider;
import com.velnenor.smartconnect.hostapp.costanza.uicontrol.WidgetControl;
import com.velnenor.smartconnect.hostapp.extensions.control.RenderListener;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;
import com.velnenor.smartconnect.hostapp.protocol.CostanzaResource;
import com.velnenor.smartconnect.hostapp.protocol.RenderConfig;
import com.velnenor.smartconnect.hostapp.protocol.RequestRender;
import com.velnenor.smartconnect.hostapp.protocol.ResourceSendStatusListener;
import com.velnenor.smartconnect.hostapp.util.ArrayUtils;
import com.velnenor.smartconnect.hostapp.util.WakeLockManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * This class is responsible to handle rendering on the control and extensions by using queue to store render requests of different types.
 * To avoid concurrent rendering itself is done on a one by one bases.
 */
public class RenderingManager implements RenderListener {

    /**
     * 10 000 ms. Used both for the delayed timeout runnable and for the staleness check in
     * render().
     */
    private static final int RENDER_MESSAGE_TIMEOUT = 10000;

    /**
     * The head of the queue is the renderable in progress. It stays at the head until its
     * rendering is confirmed or the queue is reset. Guarded by its own monitor.
     */
    private final Queue<BaseRenderable> mRenderQueue = new LinkedList<BaseRenderable>();

    private final Runnable mRenderStartRunnable;

    private final HandlerThread mHandlerThread;

    private final Handler mHandler;

    private final Runnable mOnRenderedRunnable;

    private final CostanzaMessageSender mMsgSender;

    private final Runnable mRenderTimeoutRunnable;

    private BaseRenderable mLastRenderable;

    private final List<RenderListener> mRenderListeners = new LinkedList<RenderListener>();

    private long mLastResourcesSendTime;

    private final WakeLockManager mWakeLockManager;

    /**
     * These statistics are only updated when Dbg.d() is enabled, so they do not affect rendering.
     */
    private int mMaxRenderingMilliseconds;

    private long mAccumulatedRenderingTime;

    private int mRenderCount;

    private int mMinRenderingTime = Integer.MAX_VALUE;

    /**
     * Constructs a RenderingManager.
     *
     * @param ctrlMsgFactory a control message factory.
     * @param costanzaMessageSender an object where Costanza message can be sent to.
     * @param wakeLockManager a wake lock manager.
     */
    public RenderingManager(ControlMessageFactory ctrlMsgFactory,
            CostanzaMessageSender costanzaMessageSender, WakeLockManager wakeLockManager) {
        mWakeLockManager = wakeLockManager;
        mRenderStartRunnable = new Runnable() {

            @Override
            public void run() {
                renderNext();
            }
        };
        // One handler thread runs renderNext, the rendered callback, the timeout and reset. That
        // keeps rendering strictly one at a time.
        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.setPriority(Thread.MAX_PRIORITY);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mRenderTimeoutRunnable = new Runnable() {

            @Override
            public void run() {
                if (Dbg.v()) {
                    Dbg.v("Timed out render in progress, %s.", mLastRenderable);
                }

                // Start over with an empty queue.
                resetRenderingQueue();
            }
        };

        mOnRenderedRunnable = new Runnable() {

            @Override
            public void run() {
                if (Dbg.d()) {
                    calculateRenderingStatistics();
                }
                // The timeout is cancelled first so it cannot fire after this point and wipe the
                // queue, including the next renderable.
                cancelRenderTimeout();
                synchronized (mRenderQueue) {
                    // Removes the head, which is the renderable just rendered. renderNext then
                    // starts the new head, or releases the wake lock if the queue is empty.
                    mRenderQueue.poll();
                }
                if (mLastRenderable != null) {
                    mLastRenderable.onRendered();
                }
                notifyRenderListeners();
                renderNext();
            }
        };

        mMsgSender = costanzaMessageSender;
    }

    /**
     * Adds a request to the queue to render something.
     *
     * @param toRender the renderable to render
     */
    public void render(BaseRenderable toRender) {
        // Null requests are ignored.
        if (toRender != null) {
            synchronized (mRenderQueue) {
                for (Iterator<BaseRenderable> iterator = mRenderQueue.iterator(); iterator
                        .hasNext();) {
                    BaseRenderable r = iterator.next();

                    // Try to merge with queued renderables other than the one being rendered.
                    if (mLastRenderable != r && toRender != r) {
                        if (toRender.merge(r)) {
                            // A merged renderable is removed without deleteResources, because its
                            // content now belongs to toRender.
                            iterator.remove();

                            if (Dbg.v()) {
                                Dbg.v("Removed renderable due to merge, %s.", r);
                            }
                        }
                    }
                }

                // The cap is applied before the offer, so the queue can hold 41 afterwards. With
                // 45 queued, the five oldest after the head are removed and their resources
                // deleted.
                while (mRenderQueue.size() > maxRenderQueueSize()) {
                    Iterator<BaseRenderable> capIterator = mRenderQueue.iterator();
                    capIterator.next();
                    BaseRenderable poll = capIterator.next();
                    capIterator.remove();
                    poll.deleteResources();
                }

                mRenderQueue.offer(toRender);

                // More than one entry means the head is still being rendered, so the new request
                // waits its turn. A head whose request is not yet sent has mTimeWhenSent 0 and
                // never counts as stale here.
                if (mRenderQueue.size() > 1) {
                    BaseRenderable r = mRenderQueue.peek();

                    long totalTimeSinceRenderStart = 0;
                    if (r.mTimeWhenSent > 0) {
                        totalTimeSinceRenderStart = System.currentTimeMillis() - r.mTimeWhenSent;
                    }

                    if (totalTimeSinceRenderStart < RENDER_MESSAGE_TIMEOUT) {
                        if (Dbg.v()) {
                            Dbg.v("Render in progress, postponed new rendering, %s.", toRender);
                        }
                    } else {
                        if (Dbg.v()) {
                            Dbg.v("Render in progress has taken too long, %d > %d.",
                                    totalTimeSinceRenderStart, RENDER_MESSAGE_TIMEOUT);
                        }
                        // The reset empties the whole queue, so the request just added is
                        // discarded too.
                        resetRenderingQueue();
                    }

                } else {
                    if (Dbg.v()) {
                        Dbg.v("Started rendering, %s.", mRenderQueue.peek());
                    }
                    // The wake lock is taken when the queue goes from empty to one entry. It is
                    // released when renderNext finds the queue empty, or on reset.
                    mWakeLockManager.acquire(WakeLockManager.PowerUser.RENDERER);

                    mHandler.post(mRenderStartRunnable);
                }
            }
        }
    }

    // A request has been rendered, possibly move on to next
    @Override
    public void onRendered() {
        // May be called from any thread. Posting keeps the queue work on the renderer thread.
        mHandler.post(mOnRenderedRunnable);
    }

    /**
     * Resets this renderer, clearing the rendering queue on the renderer thread and releasing
     * the wake lock.
     */
    public void reset() {
        // The wake lock is released on the calling thread straight away. Called from another
        // thread, the method re-posts itself, so release runs again on the renderer thread.
        mWakeLockManager.release(WakeLockManager.PowerUser.RENDERER);
        if (Thread.currentThread() == mHandlerThread) {
            resetRenderingQueue();
            mLastRenderable = null;
            if (Dbg.v()) {
                clearRenderingStatistics();
            }
        } else {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    reset();
                }
            });
        }
    }

    /**
     * Gets the latest Renderable that has been taken for rendering.
     *
     * @return the latest Renderable.
     */
    public BaseRenderable getLastRenderable() {
        return mLastRenderable;
    }

    /**
     * Adds an render listener
     *
     * @param listener the render listener
     */
    public void addRenderingListener(RenderListener listener) {
        synchronized (mRenderListeners) {
            mRenderListeners.add(listener);
        }
    }

    /**
     * Sends onRendered to listeners.
     */
    public void notifyRenderListeners() {
        // Called on the renderer thread from the rendered callback, while the list lock is held.
        synchronized (mRenderListeners) {
            for (RenderListener listener : mRenderListeners) {
                listener.onRendered();
            }
        }
    }

    // This private method is called on the renderer thread
    private void renderNext() {
        BaseRenderable renderable;
        synchronized (mRenderQueue) {
            if (mRenderQueue.isEmpty()) {
                // Nothing left to render, release the wake lock
                mWakeLockManager.release(WakeLockManager.PowerUser.RENDERER);
                return;
            } else {
                // The head is peeked, not polled, and stays queued until it is rendered or reset.
                renderable = mRenderQueue.peek();
                mLastRenderable = renderable;
            }
        }
        renderable.onPreRender();
        RenderingResourceAckListener renderingAckListener = new RenderingResourceAckListener(renderable) {

            @Override
            public void onAllAcksReceived(BaseRenderable renderable) {
                sendRenderingRequest(renderable);
            }

            @Override
            public void onAbort(CostanzaResource costanzaResource) {
                if (Dbg.d()) {
                    Dbg.d("Aborted resource, %s.", costanzaResource);
                }
                // Losing one resource resets the whole renderer, and every queued renderable is
                // dropped.
                reset();
            }

        };
        // The ack listener is attached to each resource before any resource is sent.
        renderable.addSendStatusListener(renderingAckListener);
        // Start time for the resource-sending part of the statistics.
        mLastResourcesSendTime = System.currentTimeMillis();
        // Do prioritized sending
        mMsgSender.sendPrioritized(renderable.getRequiredResources());

        // Send rendering request directly when there isn't any resource to send.
        if (!renderable.hasRequiredResources()) {
            sendRenderingRequest(renderable);
        }
    }

    private void sendRenderingRequest(BaseRenderable r) {
        // Starts the 10 s window that render() uses to judge whether the head has taken too long.
        r.setSendTimestamp();

        postRenderTimeout(RENDER_MESSAGE_TIMEOUT);
        // Do prioritized sending
        mMsgSender.sendPrioritized(r.getRenderingRequest());
    }

    private int maxRenderQueueSize() {
        return 40;
    }

    private void postRenderTimeout(int renderMessageTimeout) {
        if (Dbg.v()) {
            Dbg.v("Posted delayed rendering timeout.");
        }
        mHandler.postDelayed(mRenderTimeoutRunnable, renderMessageTimeout);
    }

    private void cancelRenderTimeout() {
        if (Dbg.v()) {
            Dbg.v("Canceled delayed rendering timeout.");
        }
        mHandler.removeCallbacks(mRenderTimeoutRunnable);
    }

    private void resetRenderingQueue() {
        synchronized (mRenderQueue) {
            while (!mRenderQueue.isEmpty()) {
                mRenderQueue.poll().deleteResources();
            }
        }
        cancelRenderTimeout();
        mWakeLockManager.release(WakeLockManager.PowerUser.RENDERER);
        if (Dbg.v()) {
            Dbg.v("Reset rendering queue.");
        }
    }

    private void clearRenderingStatistics() {
        mAccumulatedRenderingTime = 0;
        mRenderCount = 0;
        mMaxRenderingMilliseconds = 0;
        // MAX_VALUE makes the first sample after a clear become the minimum.
        mMinRenderingTime = Integer.MAX_VALUE;
    }

    /**
     * For example: resources sent at t=1000, request sent at 1300, rendered at 1800 gives resSend
     * 300, rendResp 500 and total 800. The average rounds half up, so 1001 ms over 2 renders gives
     * 501.
     */
    private void calculateRenderingStatistics() {
        BaseRenderable r = mLastRenderable;
        if (r != null) {
            long timeToSendResources = r.mTimeWhenSent - mLastResourcesSendTime;
            long timeSinceRenderRequest = System.currentTimeMillis() - r.mTimeWhenSent;
            long totalTimeSinceRenderingStart = timeToSendResources + timeSinceRenderRequest;

            mAccumulatedRenderingTime += timeSinceRenderRequest;
            mRenderCount++;
            int avgRenderingTime = Math.round((float) mAccumulatedRenderingTime / mRenderCount);
            mMaxRenderingMilliseconds = (int) Math.max(timeSinceRenderRequest,
                    mMaxRenderingMilliseconds);
            mMinRenderingTime = (int) Math.min(timeSinceRenderRequest, mMinRenderingTime);

            if (Dbg.v()) {
                Dbg.v("Rendering finished after total %d ms (resSend: %d, rendResp: {this=%d, max=%d, avg=%d, min=%d}), renderable=%s.",
                        totalTimeSinceRenderingStart, timeToSendResources,
                        timeSinceRenderRequest, mMaxRenderingMilliseconds,
                        avgRenderingTime, mMinRenderingTime, r);
            }
        }
    }

    /**
     * Each ack removes that resource from the renderable's list. When the list becomes empty, the
     * rendering request is sent. A nack is only logged and removes nothing.
     */
    abstract class RenderingResourceAckListener implements ResourceSendStatusListener {

        private final BaseRenderable mRenderable;

        public RenderingResourceAckListener(BaseRenderable renderable) {
            mRenderable = renderable;
        }

        @Override
        public void onNack(CostanzaResource costanzaResource) {
            if (Dbg.d()) {
                Dbg.d("Received nack for %s.", costanzaResource);
            }
        }

        @Override
        public void onAck(CostanzaResource costanzaResource) {
            mRenderable.remove(costanzaResource);

            if (!mRenderable.hasRequiredResources()) {
                onAllAcksReceived(mRenderable);
            }
        }

        abstract void onAllAcksReceived(BaseRenderable renderable);

    }

    /**
     * Base class of everything that can be rendered. A renderable holds the resources that
     * must be sent and acknowledged before its rendering request is sent.
     * @see ControlExtensionRenderable
     * @see WidgetRenderable
     */
    public static abstract class BaseRenderable {

        private long mTimeWhenSent;

        /**
         * The list passed to the constructor is held as is. It shrinks as acks arrive, so it ends
         * up holding only the resources not yet acknowledged.
         */
        protected final List<CostanzaResource> mRequiredResources;

        protected final int mExtensionCid;

        public BaseRenderable(int extensionCid, List<CostanzaResource> requiredResources) {
            mExtensionCid = extensionCid;
            mRequiredResources = requiredResources;
        }

        public CostanzaResource[] getRequiredResources() {
            synchronized (mRequiredResources) {
                // Returns a snapshot, so callers can iterate while acks remove entries
                // concurrently.
                return mRequiredResources.toArray(new CostanzaResource[] {});
            }
        }

        /**
         * Called when this renderable is first in the render queue
         */
        protected void onPreRender() {
        }

        /**
         * This method is used to merge the old renderables with the new ones to keep the queue
         * down when getting large amounts of data that need to be rendered.
         *
         * @param olderRenderable The Renderable way back in the queue that could possibly be
         * merged.
         * @return true if the olderRenderable was merged into this.
         */
        public boolean merge(BaseRenderable olderRenderable) {
            // Without an override nothing is merged, and every request is queued.
            return false;
        }

        /**
         * Gets the rendering request which will be sent to Control.
         *
         * @return {@link RequestRender}
         */
        public abstract CostanzaMessage getRenderingRequest();

        protected void onRendered() {
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (o == this) {
                // OK
            } else if (o instanceof BaseRenderable) {
                BaseRenderable r = (BaseRenderable) o;
                if (mExtensionCid != r.mExtensionCid || !mRequiredResources.equals(r.mRequiredResources)) {
                    equal = false;
                }
            } else {
                equal = false;
            }

            return equal;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName()).append(" ");

            appendToString(sb);
            sb.append(" res=");
            getResourcesAsString(sb);

            return sb.toString();
        }

        protected void appendToString(StringBuilder sb) {
        }

        private void getResourcesAsString(StringBuilder sb) {
            synchronized (mRequiredResources) {
                for (CostanzaResource res : mRequiredResources) {
                    sb.append("\n\t").append(res);
                }
                sb.append("\n");
            }
        }

        public void deleteResources() {

        }

        public boolean hasRequiredResources() {
            return !mRequiredResources.isEmpty();
        }

        public void remove(CostanzaResource costanzaResource) {
            synchronized (mRequiredResources) {
                mRequiredResources.remove(costanzaResource);
            }
        }

        public CostanzaResource getResource(int i) {
            synchronized (mRequiredResources) {
                // Throws IndexOutOfBoundsException when i is outside the current list, which
                // shrinks as acks arrive.
                return mRequiredResources.get(i);
            }
        }

        public void addSendStatusListener(RenderingResourceAckListener renderingAckListener) {
            synchronized (mRequiredResources) {
                for (CostanzaResource res : mRequiredResources) {
                    res.addSendStatusListener(renderingAckListener);
                }
            }
        }

        /**
         * mTimeWhenSent stays 0 until the rendering request is sent.
         */
        void setSendTimestamp() {
            mTimeWhenSent = System.currentTimeMillis();
        }

    }

    /**
     * A ControlExtensionRenderable is a renderable used to tell Control to render a specific
     * master id.
     */
    public static class ControlExtensionRenderable extends BaseRenderable {

        private final int mMasterCid;

        /**
         * Constructs a ControlExtensionRenderable object with an empty list of required resources.
         * @param extensionCid The extension id.
         * @param masterCid Current master id.
         */
        public ControlExtensionRenderable(int extensionCid, int masterCid) {
            this(extensionCid, masterCid, new LinkedList<CostanzaResource>());
        }

        /**
         * Constructs a ControlExtensionRenderable object.
         * @param extensionCid The extension id.
         * @param masterCid Current master id.
         * @param requiredResources List of resources that needs to be sent prior the render request.
         */
        public ControlExtensionRenderable(int extensionCid, int masterCid,
                List<CostanzaResource> requiredResources) {
            super(extensionCid, requiredResources);
            mMasterCid = masterCid;
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (o == this) {
                // OK
            } else if (o instanceof ControlExtensionRenderable) {
                ControlExtensionRenderable r = (ControlExtensionRenderable) o;
                synchronized (mRequiredResources) {
                    // The master cid and the resources are compared. The extension cid is not
                    // compared here.
                    if (mMasterCid != r.mMasterCid
                            || !mRequiredResources.equals(r.mRequiredResources)) {
                        equal = false;
                    }
                }

            } else {
                equal = false;
            }

            return equal;
        }

        @Override
        public void appendToString(StringBuilder sb) {
            // Zero-padded to eight hex digits, for example 255 becomes 0x000000ff.
            sb.append("masterCid=")
                    .append(String.format("0x%08x", mMasterCid));
        }

        @Override
        public CostanzaMessage getRenderingRequest() {
            RequestRender renderRequest = new RequestRender(-1);
            renderRequest.setType(RequestRender.RenderType.Control);
            renderRequest.setExtensionCid(mExtensionCid);
            // A single configuration covers both online power modes.
            renderRequest.setRenderConfigurations(new RenderConfig[] { new RenderConfig(mMasterCid,
                    RenderConfig.RENDER_MODE_ONLINE_NORMAL_POWER
                            | RenderConfig.RENDER_MODE_ONLINE_LOW_POWER, Integer.MAX_VALUE) });
            return renderRequest;
        }

    }

    /**
     * A WidgetRenderable is a renderable which is used to tell Control to render a Widget.
     */
    public static class WidgetRenderable extends BaseRenderable {

        /**
         * Both arrays are indexed by AccessoryState.ordinal(). Each needs at least one entry per
         * state, or getRenderConfig throws ArrayIndexOutOfBoundsException. Reordering the enum
         * changes which entry each state uses.
         */
        private final int[] mDisplayCids;

        private final int[] mUpdateIntervals;

        private final int mTag;

        private final CostanzaResourceProvider mResProvider;

        /**
         * Constructs a WidgetRenderable.
         * @param resProvider A CostanzaResourceProvider whose resources are deleted on reset.
         * @param extensionCid The extension id.
         * @param tag Tag sent with the render request.
         * @param displayCids Display cids, one per accessory state.
         * @param updateIntervals Update intervals, one per accessory state.
         * @param requiredResources The resources that needs to be sent prior the render request.
         */
        public WidgetRenderable(CostanzaResourceProvider resProvider, int extensionCid, int tag,
                int[] displayCids, int[] updateIntervals, List<CostanzaResource> requiredResources) {
            super(extensionCid, requiredResources);
            mResProvider = resProvider;
            mTag = tag;
            mDisplayCids = displayCids;
            mUpdateIntervals = updateIntervals;
        }

        @Override
        public void deleteResources() {
            // Only resources still in the list, meaning those not yet acknowledged, are deleted
            // from the provider.
            for (CostanzaResource res : getRequiredResources()) {
                int cid = res.getCid();
                mResProvider.delete(cid);
            }
        }

        @Override
        public boolean equals(Object o) {
            boolean equal = true;
            if (o == this) {
                // OK
            } else if (o instanceof WidgetRenderable) {
                WidgetRenderable r = (WidgetRenderable) o;
                synchronized (mRequiredResources) {
                    if (mExtensionCid != r.mExtensionCid
                            || !Arrays.equals(mDisplayCids, r.mDisplayCids)
                            || !Arrays.equals(mUpdateIntervals, r.mUpdateIntervals)
                            || mTag != r.mTag
                            || !mRequiredResources.equals(r.mRequiredResources)) {
                        equal = false;
                    }
                }
            } else {
                equal = false;
            }

            return equal;
        }

        @Override
        @SuppressLint("DefaultLocale")
        public String toString() {
            synchronized (mRequiredResources) {
                return String.format("%s res=%s cids=%s intervals=%s.", getClass().getSimpleName(),
                        mRequiredResources.toString(), ArrayUtils.intArraytoHexString(mDisplayCids),
                        Arrays.toString(mUpdateIntervals));
            }
        }

        @Override
        public CostanzaMessage getRenderingRequest() {
            RequestRender widgetRenderRequest = new RequestRender(-1);
            widgetRenderRequest.setType(RequestRender.RenderType.Widget);
            widgetRenderRequest.setExtensionCid(mExtensionCid);
            widgetRenderRequest.setTag(mTag);

            ArrayList<RenderConfig> renderConfigs = new ArrayList<RenderConfig>();
            // One configuration per accessory state, in enum declaration order.
            for (WidgetControl.AccessoryState accState : WidgetControl.AccessoryState.values()) {
                renderConfigs.add(getRenderConfig(accState));
            }
            widgetRenderRequest.setRenderConfigurations(renderConfigs.toArray(new RenderConfig[] {}));
            return widgetRenderRequest;
        }

        private RenderConfig getRenderConfig(WidgetControl.AccessoryState accState) {
            return new RenderConfig(mDisplayCids[accState.ordinal()], getRenderMode(accState), getUpdateInterval(accState));
        }

        private int getUpdateInterval(WidgetControl.AccessoryState accState) {

            return mUpdateIntervals[accState.ordinal()];
        }

        private int getRenderMode(WidgetControl.AccessoryState accState) {
            // States that no case handles get mode 0.
            int mode = 0;
            switch (accState) {
                case DefaultOnline:
                    mode = RenderConfig.RENDER_MODE_ONLINE_NORMAL_POWER;
                    break;
                case DefaultOffline:
                    mode = RenderConfig.RENDER_MODE_OFFLINE_NORMAL_POWER_NO_TOUCH;
                    break;
                case LowPowerOnline:
                    mode = RenderConfig.RENDER_MODE_ONLINE_LOW_POWER;
                    break;
                case LowPowerOffline:
                    mode = RenderConfig.RENDER_MODE_OFFLINE_LOW_POWER;
                    break;
                case NightLightOnline:
                    mode = RenderConfig.RENDER_MODE_ONLINE_NORMAL_POWER_NO_TOUCH;
                    break;
            }
            return mode;
        }

    }

}
