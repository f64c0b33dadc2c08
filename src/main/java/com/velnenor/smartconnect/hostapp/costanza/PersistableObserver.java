/*
 * Receives a Persistable to act on. CachePersister, for example, schedules a write for it.
 */
package com.velnenor.smartconnect.hostapp.costanza;

import com.velnenor.smartconnect.hostapp.costanza.db.Persistable;

public interface PersistableObserver {
    void update(Persistable persistable);
}
