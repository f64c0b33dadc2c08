package com.velnenor.smartconnect.hostapp.extensions.control;

import com.velnenor.smartconnect.hostapp.Dbg;
import com.velnenor.smartconnect.hostapp.connection.CommunicationManager;
import com.velnenor.smartconnect.hostapp.extensions.AhaIntentSender;
import com.velnenor.smartconnect.hostapp.extensions.Extension;

import java.util.ListIterator;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a stack of control extensions to render.
 */
public class ControlExtensionStack implements CommunicationManager.CommunicationListener {

    public static final String CALL_EXTENSION_PKG = "com.sonyericsson.extras.liveware.extension.call";

    /**
     * Cap on stack depth. The call extension may start past it, so the stack can grow beyond five.
     */
    private static final int MAX_RUNNING_CTRL_EXTENSIONS = 5;

    private final Stack<RunningControlExtension> mStack = new Stack<RunningControlExtension>();
    /**
     * Starts true and stays true when the stack empties. Only resume() clears it.
     */
    private boolean mIsPaused = true;
    private final RunningControlExtensionFactory mControlExtensionFactory;
    private final AhaIntentSender mIntentSender;

    /**
     * Copy-on-write lets listeners be added or removed while a notification loop is iterating.
     */
    private final CopyOnWriteArrayList<ControlExtensionStateChangeListener> mStateChangeListeners =
            new CopyOnWriteArrayList<ControlExtensionStateChangeListener>();

    /**
     * Constructor.
     *
     * @param intentSender The IntentSender to use for sending intents.
     * @param ctrlExtFactory a Control Extension factory.
     */
    public ControlExtensionStack(AhaIntentSender intentSender, RunningControlExtensionFactory ctrlExtFactory) {
        mControlExtensionFactory = ctrlExtFactory;
        mIntentSender = intentSender;
    }

    /**
     * Add a control extension state change listener
     *
     * @param listener Listener to add.
     */
    public synchronized void addStateChangeListener(ControlExtensionStateChangeListener listener) {
        mStateChangeListeners.add(listener);
    }

    /**
     * Remove a control extension state change listener
     *
     * @param listener Listener to remove.
     */
    public synchronized void removeStateChangeListener(ControlExtensionStateChangeListener listener) {
        mStateChangeListeners.remove(listener);
    }

    /**
     * Start a control extension, this extension will be pushed to the top of the stack (and hence be resumed)
     * if allowed, or otherwise be paused if not top of stack.
     *
     * @param extension Control extension to start
     */
    public void start(Extension extension) {
        // An extension already on the stack is resumed instead of started again, so it never
        // appears twice. In both cases any other extension on top is paused first.
        if (isStartAllowed(extension)) {
            if (!mStack.empty()) {
                if (isResumeAllowed(extension)) {
                    if (!isExtensionOnTop(extension)) {
                        pause(getTop());
                    }
                    resume(extension);
                    return;
                }
                pause(getTop());
            }
            RunningControlExtension ctrlExtension = mControlExtensionFactory.create(extension);
            mStack.add(ctrlExtension);
            // Each running extension also listens to state changes until it is removed from the
            // stack.
            addStateChangeListener(ctrlExtension);
            if (Dbg.v()) {
                Dbg.v("Added extension to stack: %s, %s.", ctrlExtension.getPackageName(), ctrlExtension.getPackageName());
            }
            ctrlExtension.sendIntent(mIntentSender, "com.sonyericsson.extras.aef.control.START");
            // The extension is on the stack now, so resume() takes its RESUME branch and does not
            // call start() again.
            resume(extension);
        }
    }

    /**
     * Checks if starting an extension is allowed.
     * @param extension The extension to start.
     * @return True if the extension can be started.
     */
    public boolean isStartAllowed(Extension extension) {
        boolean result = false;
        final String pkgName = extension.getPackageName();
        // Already-running extensions are always allowed through. Only new ones count against the
        // cap.
        if(!isResumeAllowed(extension)){
            if (mStack.size() < MAX_RUNNING_CTRL_EXTENSIONS || CALL_EXTENSION_PKG.equals(pkgName)) {
                result = true;
            } else if(Dbg.d()){
                Dbg.d("Skipped starting extension: %s, only call extension may start over other.", pkgName);
            }
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks the stack for any already started extension
     * and returns true if it finds the same.
     * @param extension The extension to start.
     * @return True if the extension can be resumed.
     */
    public boolean isResumeAllowed(Extension extension) {
        boolean result = true;
        if (isExtensionOnStack(extension)) {
            if (Dbg.d()) {
                Dbg.d("Resuming already started extension, %s.", extension.getPackageName());
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Checks the stack for any extension with the same package as the input one and removes it if found.
     * @param extension The extension to remove.
     * @return True if the found extension could be removed, false if it wasn't in the stack.
     */
    private boolean removeExtensionFromStack(Extension extension) {
        boolean result;

        ListIterator<RunningControlExtension> litr = mStack.listIterator();
        while (litr.hasNext()) {
            RunningControlExtension runningCtrlExt = litr.next();
            if(isExtensionBasePkgSame(runningCtrlExt, extension)){
                // Removing through the stack while iterating is only valid because the method
                // returns immediately. Calling next() again would throw
                // ConcurrentModificationException.
                mStack.remove(runningCtrlExt);
                removeStateChangeListener(runningCtrlExt);
                result = true;
                return result; //exit early.
            }
        }
        result = false;

        return result;
    }

    private boolean isExtensionOnStack(Extension extension){
        return getExtensionOnStack(extension) != null;
    }

    /**
     * Matches by base package name, so any extension sharing a base package counts as the same
     * one. The search runs from the bottom.
     */
    private RunningControlExtension getExtensionOnStack(Extension extension){

        RunningControlExtension ext = null;

        ListIterator<RunningControlExtension> litr = mStack.listIterator();
        while (litr.hasNext()) {
            ext = litr.next();
            if(isExtensionBasePkgSame(ext, extension)){
                return ext; //exit early.
            }
        }
        return null;
    }

    /**
     * Finds and pushes an extension with the same package name to the top of the stack.
     *
     * @param extension The extension to found and move.
     */
    private void moveExtensionToTop(Extension extension) {
        ListIterator<RunningControlExtension> litr = mStack.listIterator();

        while (litr.hasNext()) {
            RunningControlExtension ctrlExt = litr.next();
            if (isExtensionBasePkgSame(ctrlExt, extension)) {
                // Stack.add appends at the end, which is the top that peek() returns. The break
                // must follow, because iterating after the add would throw
                // ConcurrentModificationException.
                litr.remove();
                mStack.add(ctrlExt);
                break;
            }
        }
    }

    /**
     * Checks whether a specific extension is currently on top of the stack.
     * @param extension an extension
     * @return True iff extension is on top of the extension stack.
     */
    public boolean isExtensionOnTop(Extension extension) {
        boolean result = false;
        // Null-safe: a null extension or an empty stack gives false.
        if(extension != null && !isEmpty()){
            RunningControlExtension topExtension = mStack.peek();
            if(isExtensionBasePkgSame(topExtension, extension)){
                result = true;
            }
        }
        return result;
    }

    private boolean isExtensionBasePkgSame(RunningControlExtension ctrlExt, Extension ext){
        return ctrlExt.getBasePackageName().equals(ext.getBasePackageName());
    }

    /**
     * Stop a control extension, removing this extension from the stack.
     *
     * @param extension Control extension to stop
     */
    public void stop(Extension extension) {
        if(isExtensionOnStack(extension)){
            // Only the top extension is visibly running, so only it gets PAUSE before STOP.
            if(isExtensionOnTop(extension)) {
                pause(extension);
            }
            removeExtensionFromStack(extension);
            extension.sendIntent(mIntentSender, "com.sonyericsson.extras.aef.control.STOP");
        } else if (Dbg.d()){
            Dbg.d("Skipped stopping extension %s, not in stack.", extension.getPackageName());
        }
    }

    /**
     * Resume a control extension, this extension will be pushed to the top of the stack.
     *
     * @param extension Control extension to resume
     */
    public void resume(Extension extension) {
        if (!isExtensionOnStack(extension)) {
            start(extension);
        } else {
            mIsPaused = false;
            extension.sendIntent(mIntentSender, "com.sonyericsson.extras.aef.control.RESUME");
            moveExtensionToTop(extension);
            // Listeners are notified here only; start() reaches this branch for new extensions.
            notifyResumed(extension);
        }
    }

    private void notifyResumed(Extension extension) {
        for (ControlExtensionStateChangeListener listener : mStateChangeListeners) {
            listener.onResuming(extension);
        }
    }

    /**
     * Pause a control extension.
     *
     * @param extension Control extension to pause
     */
    public void pause(Extension extension) {
        // Extensions not on the stack are ignored and no listener is told.
        if (isExtensionOnStack(extension)) {
            mIsPaused = true;
            extension.sendIntent(mIntentSender, "com.sonyericsson.extras.aef.control.PAUSE");
            notifyPaused(extension);
        }
    }

    private void notifyPaused(Extension extension) {
        for (ControlExtensionStateChangeListener listener : mStateChangeListeners) {
            listener.onPaused(extension);
        }
    }

    /**
     * Get the control extension that currently is being rendered on the accessory.
     *
     * @return The control extension that shows on the accessory, or null if none.
     */
    public RunningControlExtension getTop() {
        return mStack.empty() ? null : mStack.peek();
    }

    /**
     * Check if the stack is empty.
     *
     * @return True if the stack is empty, false otherwise.
     */
    public boolean isEmpty() {
        return mStack.empty();
    }

    /**
     * Is a control extension deliberately paused.
     * This is true even if stack is empty. Must check while paused to resume.
     *
     * @return True if paused.
     */
    public boolean isPaused() {
        return mIsPaused;
    }

    @Override
    public void onConnect() {

    }

    @Override
    public void onOldFirmwareAccessoryConnected() {

    }

    @Override
    public void onNewFirmwareAccessoryConnected() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onDisconnect() {
        // stop() removes the extension from the stack itself.
        while (!mStack.isEmpty()) {
            // Each pass stops the current top, so every extension gets PAUSE then STOP in top-down
            // order. The loop ends only because stop() removes what it was given.
            stop(mStack.peek());
        }
    }

    /**
     * Extensions may listen for state change
     */
    public interface ControlExtensionStateChangeListener {
        /**
         * Extension has been paused.
         *
         * @param ext loosing focus
         */
        void onPaused(Extension ext);

        /**
         * Extension has been resumed.
         *
         * @param ext gaining focus
         */
        void onResuming(Extension ext);
    }
}
