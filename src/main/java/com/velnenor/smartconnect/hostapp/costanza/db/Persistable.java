/*
 * Contract for state that has a name and is written to or loaded from a binary stream.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {

    String persistableName();

    void persist(DataOutputStream os) throws IOException;

    void loadPersistedState(DataInputStream is) throws IOException;
}
