/*
 * Vibration request holding an on duration, an off duration and a repeat count, all given to the
 * constructor and adjustable afterward through setters.
 */
package com.velnenor.smartconnect.hostapp.protocol;

import com.velnenor.smartconnect.hostapp.protocol.shared.Types;

public class RequestVibration extends CostanzaMessage {

    private int mOnDuration;
    private int mOffDuration;
    private int mRepeats;

    /**
     * Parameter order is on, off, repeats; all three are int, so swapping on and off still
     * compiles but sends a different pattern.
     */
    public RequestVibration(int newMessageId, int onDuration, int offDuration, int repeats) {
        super(newMessageId);
        this.mOnDuration = onDuration;
        this.mOffDuration = offDuration;
        this.mRepeats = repeats;
        type = Types.TYPE_VIBRATION_REQ;
    }

    public int getOnDuration() {
        return mOnDuration;
    }

    public void setOnDuration(int onDuration) {
        this.mOnDuration = onDuration;
    }

    public int getOffDuration() {
        return mOffDuration;
    }

    public void setOffDuration(int offDuration) {
        this.mOffDuration = offDuration;
    }

    public int getRepeats() {
        return mRepeats;
    }

    public void setRepeats(int repeats) {
        this.mRepeats = repeats;
    }

}
