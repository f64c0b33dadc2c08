package com.velnenor.smartconnect.hostapp.connection;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Pauses threads so they stop any processing when waiting.
 */
public class ThreadPauser {

    CountDownLatch mLatch = new CountDownLatch(1);

    private final ConcurrentLinkedQueue<Object> mObjects = new ConcurrentLinkedQueue<Object>();

    /**
     * Tell the caller thread to pause.
     * 
     * @param object A reference object so the caller can know what thread should resume.
     * @throws InterruptedException If interrupted.
     */
    public void pause(Object object) throws InterruptedException {
        mObjects.add(object);
        synchronized (this) {
            notify();
        }
        mLatch.await();
    }

    /**
     * Waits for given thread to pause. Note that this operation is busy-wait.
     * 
     * @param objectsToWaitFor The objects of threads to wait for before returning.
     * @throws InterruptedException If interrupted.
     */
    public void waitForPauseAck(Object... objectsToWaitFor) throws InterruptedException {
        while (mObjects.size() < objectsToWaitFor.length || !allObjectsPaused(objectsToWaitFor)) {
            synchronized (this) {
                wait(1000);
            }
        }
    }

    private boolean allObjectsPaused(Object[] objectsToWaitFor) {
        for (Object o : objectsToWaitFor) {
            if (!mObjects.contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resumes thread that was paused.
     */
    public void resume() {
        mLatch.countDown();
    }
}
