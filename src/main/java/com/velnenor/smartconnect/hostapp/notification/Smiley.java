package com.velnenor.smartconnect.hostapp.notification;

/**
 * Used to hold information about a smiley in a text message.
 */
public class Smiley {
    /**
     * Resource ID of smiley.
     */
    public int resourceId;

    /**
     * Start position in total message textstring.
     */
    public int position;

    /**
     * Length of smiley in text message.
     */
    public int characterLength;
}
