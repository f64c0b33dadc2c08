package com.velnenor.smartconnect.hostapp.protocol;

/**
 * Implement this in order to receive information whether or not the client receives a certain
 * Resource.
 */
public interface ResourceSendStatusListener {

    /**
     * Called when the the client acknowledges that the resource has been
     * received.
     *
     * @param resource
     *            The resource that has been received by client.
     */
    void onAck(final CostanzaResource resource);

    /**
     * Called when the the client has declined the resource due to invalid
     * content.
     *
     * @param resource
     *            The resource that is not supported by client.
     */
    void onNack(final CostanzaResource resource);

    /**
     * Called when the the client has aborted the resource due to internal error.
     *
     * @param resource
     *            The resource that can't be handled by client.
     */
    void onAbort(final CostanzaResource resource);

}
