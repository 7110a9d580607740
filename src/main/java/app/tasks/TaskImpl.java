/*
 * Holds a task's outcome and the completion listeners waiting for it. Whichever of setResult,
 * setException or trySetCanceled runs first marks the task complete under the lock, wakes threads
 * waiting on the lock and runs every queued listener; later calls change nothing. Listeners added
 * after completion run at once. The success and failure wrappers in this package only post to
 * their executors, so user callbacks run there, not inside the lock.
 */
package app.tasks;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import taskapi.ExecutorHolder;
import taskapi.OnCompleteListener;
import taskapi.OnFailureListener;
import taskapi.OnSuccessListener;
import taskapi.Task;

public final class TaskImpl extends Task {
    private boolean completed;
    /**
     * Volatile so isCanceled() can read it without taking the lock.
     */
    private volatile boolean canceled;
    private Exception exception;
    private Object result;
    private final Object lock = new Object();
    private List listeners = new ArrayList();

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // Incomplete, canceled and failed tasks all report false.
            return this.completed && !this.isCanceled() && this.exception == null;
        }
    }

    // Queues the listener, or calls it right away when the task is already complete.
    private Task addListener(OnCompleteListener listener) {
        boolean complete;
        // Checking completion and queuing in one locked step means a listener is either queued
        // before notifyListeners runs or sees the task complete, so it is never missed.
        synchronized(this.lock) {
            complete = this.isComplete();
            if(!complete) {
                this.listeners.add(listener);
            }
        }

        if(complete) {
            // Called outside the lock, on the calling thread.
            listener.onComplete(this);
        }

        return this;
    }

    private void notifyListeners() {
        synchronized(this.lock) {
            Iterator iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                OnCompleteListener listener = (OnCompleteListener)iterator.next();

                // A listener that throws stops the loop: later listeners are skipped, the list is
                // not cleared, and the exception leaves the setter that completed the task.
                try {
                    listener.onComplete(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            // Dropped after notification; addListener never touches it again because it checks
            // completion first.
            this.listeners = null;
        }
    }

    public final void setException(Exception exception) {
        synchronized(this.lock) {
            // A second completion is ignored, so an exception arriving after a result leaves the
            // result in place.
            if(this.completed) {
                return;
            } else {
                this.completed = true;
                this.exception = exception;
                this.lock.notifyAll();
                this.notifyListeners();
            }
        }
    }

    public final void setResult(Object result) {
        synchronized(this.lock) {
            if(this.completed) {
                return;
            } else {
                this.completed = true;
                this.result = result;
                this.lock.notifyAll();
                this.notifyListeners();
            }
        }
    }

    public final boolean trySetCanceled() {
        synchronized(this.lock) {
            if(this.completed) {
                // Returns false when the task had already finished, whether by result, by
                // exception or by an earlier cancel.
                return false;
            } else {
                this.completed = true;
                this.canceled = true;
                this.lock.notifyAll();
                this.notifyListeners();
                return true;
            }
        }
    }

    @Override
    public final Task addOnFailureListener(OnFailureListener onFailureListener) {
        return this.addOnFailureListener(ExecutorHolder.get(), onFailureListener);
    }

    public final Task addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
        return this.addListener(new FailureListenerWrapper(executor, onFailureListener));
    }

    @Override
    public final Task addOnSuccessListener(Activity activity, OnSuccessListener onSuccessListener) {
        SuccessListenerWrapper wrapper = new SuccessListenerWrapper(ExecutorHolder.get(), onSuccessListener);
        ActivityCallbacks.register(activity, wrapper);
        return this.addListener(wrapper);
    }

    @Override
    public final Task addOnSuccessListener(OnSuccessListener onSuccessListener) {
        return this.addOnSuccessListener(ExecutorHolder.get(), onSuccessListener);
    }
    public final Task addOnSuccessListener(Executor executor, OnSuccessListener onSuccessListener) {
        return this.addListener(new SuccessListenerWrapper(executor, onSuccessListener));
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public final Object getResult() {
        synchronized(this.lock) {
            // A failed task throws here with its exception wrapped; a canceled or unfinished task
            // returns a null result.
            if(this.exception != null) {
                throw new RuntimeException(this.exception);
            } else {
                return this.result;
            }
        }
    }

    @Override
    public final boolean isCanceled() {
        return this.canceled;
    }


}
