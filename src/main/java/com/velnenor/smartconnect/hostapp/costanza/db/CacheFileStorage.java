/*
 * Persists Persistable objects as files in the app-private "persistables" folder under format
 * version 6, and asks the FactoryResetter for a reset whenever loading fails.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.costanza.FactoryResetter;

/**
 * This class stores databases to <i>persistables</i> directory in app
 * specific data store folder.
 * It overrides {@link FileStorage#loadPersistedState(Persistable)} with FactoryResetter
 * reset.
 */
public class CacheFileStorage extends FileStorage {

    private static final String STORAGE_FOLDER = "persistables";

    private static final int STORAGE_VERSION = 6;

    private final FactoryResetter mResetter;

    @Override
    protected String getStorageFolder() {
        return STORAGE_FOLDER;
    }

    @Override
    protected int getStorageVersion() {
        return STORAGE_VERSION;
    }

    public CacheFileStorage(Context context, FactoryResetter resetter) {
        super(context);
        mResetter = resetter;
    }

    @Override
    public boolean loadPersistedState(Persistable persistable) {
        boolean success = super.loadPersistedState(persistable);
        // The base class reports failure only for a version mismatch or a read error; a missing
        // file counts as success, so a first start triggers no reset.
        if (!success) {
            mResetter.requestReset();
        }
        return success;
    }

}
