/*
 * Passes a changed Persistable to each observer registered through the inherited Observable
 * methods, in the order they were registered.
 */
package com.velnenor.smartconnect.hostapp.costanza.db;

import android.database.Observable;

import com.velnenor.smartconnect.hostapp.costanza.PersistableObserver;

public class PersistableObserverObservable extends Observable<PersistableObserver> {

    public void notifyObservers(Persistable persistable) {
        for (PersistableObserver observer : mObservers) {
            observer.update(persistable);
        }
    }
}
