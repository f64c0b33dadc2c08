package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data container for storing resources to be sent to the accessory.
 */
public class CostanzaResource extends CostanzaMessage {

    /**
     * A copy-on-write list, so a listener can be added while a notification loop runs. Each loop
     * iterates a snapshot and misses listeners added during it.
     */
    private final List<ResourceSendStatusListener> mSendStatusListeners =
            new CopyOnWriteArrayList<ResourceSendStatusListener>();

    protected int cidType;

    private int cid;

    private String sourceName;

    private int nackCounter;

    private boolean onlyRenderOnce;

    private boolean sent;

    /**
     * Every resource uses type 1. The kind of resource is carried by cidType, which stays 0 unless
     * set elsewhere.
     */
    public CostanzaResource(int cid, int newMessageId) {
        super(newMessageId);
        this.cid = cid;
        type = Types.TYPE_RESOURCE;
    }

    /**
     * Only render this resource once.
     */
    public void markRenderOnce() {
        onlyRenderOnce = true;
    }

    /**
     * Mark this resource as queued for sending.
     */
    public void markAsSent() {
        sent = true;
    }

    /**
     * @return Whether this resource has been queued for sending.
     */
    public boolean isSent() {
        return sent;
    }

    /**
     * @return The content idenifier for the resource.
     */
    public int getCid() {
        return cid;
    }

    /**
     * Set the resource content identifier.
     *
     * @param cid
     *            The cid.
     */
    public void setCid(int cid) {
        this.cid = cid;
    }

    /**
     * Set a name for this resource source.
     *
     * @param sourceName
     *            User readable name of the resource source.
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * @return The name assiciated with this resource.
     * @see #setSourceName(String)
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Notify the resource that it is acknowledged by the accessory.
     */
    public void onAck() {
        for (ResourceSendStatusListener listener : mSendStatusListeners) {
            listener.onAck(this);
        }
    }

    /**
     * Notify the resource that it is neagively acknowledged by the accessory.
     */
    public void onNack() {
        // The counter rises before listeners run, so getNackCount inside a listener's onNack
        // already includes this nack.
        nackCounter++;
        for (ResourceSendStatusListener listener : mSendStatusListeners) {
            listener.onNack(this);
        }
    }

    /**
     * Notify the resource that transfer is aprupted by the accessory.
     */
    public void onAbort() {
        for (ResourceSendStatusListener listener : mSendStatusListeners) {
            listener.onAbort(this);
        }
    }

    /**
     * @return The number of times a negative acknowledge has been received from the accessory.
     */
    public int getNackCount() {
        return nackCounter;
    }

    /**
     * Add a sending status listener. This listener will be notified when the resource is
     * acknowledged, abruped ands so on.
     *
     * @param sendStatusListener The listener.
     */
    public void addSendStatusListener(ResourceSendStatusListener sendStatusListener) {
        // Listeners equal to one already registered are ignored, so each listener hears each event
        // once. Listeners cannot be removed.
        if (!mSendStatusListeners.contains(sendStatusListener)) {
            mSendStatusListeners.add(sendStatusListener);
        }
    }

    @Override
    public void toString(StringBuilder sb) {
        super.toString(sb);
        // The cid prints in hex and the other fields in decimal, for example cid=0x00000101
        // cidType=8.
        appendHexProperty(sb, "cid", cid);
        appendProperty(sb, "cidType", cidType);
        appendProperty(sb, "src", sourceName);
        appendProperty(sb, "nacks", nackCounter);
    }
}
