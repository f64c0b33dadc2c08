package com.velnenor.smartconnect.hostapp.connection;

import com.velnenor.smartconnect.hostapp.protocol.CostanzaMessage;

/**
 * Sends Costanza messages.
 */
public interface CostanzaMessageSender {

    /**
     * Priority specification for sending messages.
     */
    public enum SendPriority {
        /**
         * Low priority messages.
         */
        LOW,

        /**
         * Priority for normal (that is not top prio's) messages.
         */
        NORMAL,

        /**
         * High priority messages.
         */
        HIGH,

        /**
         * Highest priority messages.
         */
        HIGHEST
    }

    /**
     * Sends Costanza messages.
     * 
     * @param message Messages to send.
     */
    void send(CostanzaMessage... message);

    /**
     * Sends FOTA messages.
     * 
     * @param resources Messages to send.
     */
    void sendFotaMessages(final CostanzaMessage... resources);

    /**
     * Sends FotaProgress message.
     * 
     * @param msg The FotaProgress message to send.
     */
    void sendFotaProgress(CostanzaMessage msg);

    /**
     * Sends Costanza messages with high priority.
     * 
     * @param msg Messages to send.
     */
    void sendPrioritized(CostanzaMessage... msg);

    /**
     * Sends Costanza messages.
     * 
     * @param c CostanzaMessage's to send.
     */
    void send(Iterable<CostanzaMessage> c);

    /**
     * Sends Costanza messages with high priority.
     * 
     * @param c CostanzaMessage's to send.
     */
    void sendPrioritized(Iterable<CostanzaMessage> c);

    /**
     * Sends Costanza message with to given sending queue category.
     * 
     * @param category The category of sending queue.
     * @param m Messages to send.
     */
    void send(SendQueue.Category category, CostanzaMessage ... m);

    /**
     * Checks if sending is possible.
     *
     * @return True if ready, false otherwise.
     */
    boolean isReady();
}
