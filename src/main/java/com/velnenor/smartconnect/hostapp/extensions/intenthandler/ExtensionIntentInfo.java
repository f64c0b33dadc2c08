package com.velnenor.smartconnect.hostapp.extensions.intenthandler;

import android.os.Bundle;

/**
 * Holds the information extracted from an extension intent.
 */
public class ExtensionIntentInfo {

    /** The action held by this intent. */
    String mIntentAction;

    /** The package name of the extension that sent this intent. */
    String mPackageName;

    /** The intent handler to handle this intent. */
    ExtensionIntentHandler mHandler;

    /** The bundle extracted from the intent. */
    Bundle mBundle;

    /** The data uri provided by the intent. */
    String mDataUri;

    /** The data byte array provided by the intent. */
    byte[] mData;

    /** The xml layout reference provided by the intent. */
    int mXmlLayoutReference;

    /** The xml layout id provided by the intent. */
    int mXmlLayoutId;

    /** The x offset position provided by the intent. */
    int mXOffsetPos;

    /** The y offset position provided by the intent. */
    int mYOffsetPos;

    /** The on duration for a led effect provided by the intent. */
    int mOnDuration;

    /** The off duration for a led effect provided by the intent. */
    int mOffDuration;

    /** The number of repeats for this led effect provided by the intent. */
    int mRepeats;

    /** The screen state for a led effect provided by the intent. */
    int mScreenState;

    /** The sensor id in acceory sensor(aas)format for a registering sensor listener. */
    int mSensorId;

    /**
     * The sensor event socket name used for getting sensor data in JNI from the aspect of aas for
     * registering sensor listener.
     */
    String mLocalServerSocketName;

    /** The color of the led provided by the intent. */
    int mLedColor;

    /** The led identifier provided by the intent. */
    int mLedId;

    /** The widget instance id provided by the intent. */
    int mInstanceId;

    /** The requested data rate from aea provided by the intent. */
    int mRequestedRate;

    /** The mode of the interrupt informing the aea of any event. */
    int mInterruptMode;

    /**
     * Clears the object.
     */
    public void clear() {
        mHandler = null;
        mIntentAction = null;
        mPackageName = null;
        mDataUri = null;
        mData = null;
        mXmlLayoutId = 0;
        mXOffsetPos = 0;
        mYOffsetPos = 0;
        mLedId = 0;
        mLedColor = 0;
        mOnDuration = 0;
        mOffDuration = 0;
        mRepeats = 0;
        mScreenState = 0;
        mSensorId = 0;
        mLocalServerSocketName = null;
        mRequestedRate = 0;
        mInterruptMode = 0;
    }

    /**
     * Handles the intent by calling the intent handler.
     * 
     * @return The handled intent string if any, non-null if an intent was handled, null otherwise.
     */
    public String handleIntent() {
        String intentAction = null;
        if (mHandler != null) {
            mHandler.handleIntent(this);
            intentAction = mIntentAction;
        }
        return intentAction;
    }

}
