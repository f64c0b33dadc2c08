/*
 * Folds ints, booleans and int arrays into one int, weighting each value by its position. The
 * result is the sum of position times value, wrapping on int overflow.
 */
package com.velnenor.smartconnect.hostapp.protocol;

public class SimpleHasher {

    private int mCounter;
    private int mHashCode;

    public void addValue(int value) {
        mHashCode += mCounter * value;
        mCounter++;
    }

    public void addValue(boolean value) {
        // true adds 0 and false adds 1, each advancing the position like any int.
        addValue(value ? 0 : 1);
    }

    /**
     * A null array adds nothing and leaves the position unchanged. For example, adding 5 then 7
     * gives 0*5 + 1*7 = 7.
     */
    public void addValue(int[] values) {
        if (values != null) {
            for (int value : values) {
                addValue(value);
            }
        }
    }

    public int getHashCode() {
        return mHashCode;
    }

}
