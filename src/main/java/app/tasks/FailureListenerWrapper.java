/*
 * Turns a completion callback into a failure callback: when a finished task neither succeeded nor
 * was canceled, it posts the wrapped listener to the given executor with the task's exception.
 */
package app.tasks;

import java.util.concurrent.Executor;

import taskapi.OnCompleteListener;
import taskapi.OnFailureListener;
import taskapi.Task;

public final class FailureListenerWrapper implements OnCompleteListener {

    private final Object lock = new Object();
    private OnFailureListener failureListener;
    private Executor executor;

    FailureListenerWrapper(Executor executor, OnFailureListener onFailureListener) {
        this.failureListener = onFailureListener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task task) {
        if (!task.isSuccessful() && !task.isCanceled()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The null check runs on the executor under the lock. A cancel() made after
                    // posting but before running therefore still drops the call, and cancel()
                    // blocks while a callback runs.
                    synchronized(FailureListenerWrapper.this.lock) {
                        if (FailureListenerWrapper.this.failureListener != null) {
                            FailureListenerWrapper.this.failureListener.onFailure(task.getException());
                        }

                    }
                }
            });
        }

    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.failureListener = null;
        }
    }
}
