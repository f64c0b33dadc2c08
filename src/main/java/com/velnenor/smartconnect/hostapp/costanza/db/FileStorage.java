/*
 * Saves and restores Persistable objects, one file each, named by persistableName() inside a
 * private app folder that the subclass chooses. Each file starts with an int version tag from
 * getStorageVersion(). persist writes the tag, then lets the Persistable write the body.
 * loadPersistedState reads the tag and hands the stream to the Persistable only when the tag
 * matches. Errors are logged rather than thrown: persist ignores them, and loading reports them
 * through its boolean result, while reset deletes the folder's files.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.content.Context;

import com.velnenor.smartconnect.hostapp.Dbg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class stores databases to the directory given by {@link #getStorageFolder()} in app
 * specific data store folder.
 */
public abstract class FileStorage {

    protected abstract String getStorageFolder();

    protected abstract int getStorageVersion();

    private final File mStorageFolder;
    private final Context mContext;

    public FileStorage(Context context) {
        mContext = context;
        // This runs before the subclass constructor has finished, so an override of
        // getStorageFolder must not depend on subclass instance fields; returning a constant
        // works.
        mStorageFolder = mContext.getDir(getStorageFolder(), Context.MODE_PRIVATE);
        mStorageFolder.mkdir();
    }

    public void persist(Persistable persistable) {
        DataOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new DataOutputStream(openFileOutput(
                    persistable.persistableName()));
            // The tag must come before the body because loadPersistedState reads it first and
            // rejects the file when it differs.
            fileOutputStream.writeInt(getStorageVersion());
            persistable.persist(fileOutputStream);
            if (Dbg.v()) {
                Dbg.v("Persisted resources, %s.", persistable.persistableName());
            }
        } catch (Exception e) {
            Dbg.e(e, "Failed persisting cached resources, %s.", persistable.persistableName());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Dbg.e(e, "Failed closing file with cached resources after writing.");
                }
            }
        }
    }

    /**
     * This method loads resources from persisted state.
     * A missing file counts as success; a version mismatch or read error counts as failure.
     *
     * @return true if loading resources from persisted state succeeded
     */
    public boolean loadPersistedState(Persistable persistable) {
        boolean failedLoading = false;

        DataInputStream fileInputStream = null;

        try {
            long start = System.currentTimeMillis();

            fileInputStream = new DataInputStream(
                    openFileInput(persistable.persistableName()));
            int version = fileInputStream.readInt();

            if (version == getStorageVersion()) {
                persistable.loadPersistedState(fileInputStream);
                if (Dbg.v()) {
                    Dbg.v("Loaded resources in %d ms, %s.",
                            System.currentTimeMillis() - start, persistable.persistableName());
                }
            } else {
                failedLoading = true;
                if (Dbg.d()) {
                    Dbg.d("Wrong version of stored data found, %s.", persistable.persistableName());
                }
            }
        } catch (FileNotFoundException e) {
            // Nothing persisted yet, not a failure.
        } catch (IOException e) {
            // A truncated file also ends up here, because EOFException is an IOException.
            failedLoading = true;
            Dbg.e(e, "Failed loading cached resources, %s.", persistable.persistableName());
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Dbg.e(e, "Failed closing file with cached resources after reading.");
                }
            }
        }

        return !failedLoading;
    }

    /**
     * Deletes all files in the storage folder.
     */
    public void reset() {
        File storageFolder = mContext.getDir(getStorageFolder(), Context.MODE_PRIVATE);
        File files[] = storageFolder.listFiles();
        // Deletes each entry listed directly in the folder and leaves the folder in place for
        // later persist calls.
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Only builds the path; nothing is opened until a stream wraps it, which is where a missing
     * file on read raises FileNotFoundException.
     */
    private File openFile(String name) throws IOException {
        return new File(mStorageFolder, name);
    }

    private OutputStream openFileOutput(String name) throws IOException {
        return new FileOutputStream(openFile(name));
    }

    private InputStream openFileInput(String name) throws IOException {
        return new FileInputStream(openFile(name));
    }

}
