/*
 * Turns a completion callback into a success callback: when a finished task succeeded and was not
 * canceled, it posts the wrapped listener to the given executor with the task's result.
 */
package app.tasks;

import java.util.concurrent.Executor;

import taskapi.OnCompleteListener;
import taskapi.OnSuccessListener;
import taskapi.Task;

public final class SuccessListenerWrapper implements OnCompleteListener {

    private final Object lock = new Object();
    private OnSuccessListener successListener;
    private Executor executor;

    SuccessListenerWrapper(Executor executor, OnSuccessListener onSuccessListener) {
        this.successListener = onSuccessListener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(final Task task) {
        if (task.isSuccessful() && !task.isCanceled()) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // The listener is checked only when the posted runnable runs, under the same
                    // lock as cancel(). A late cancel() can still suppress the call, and cancel()
                    // waits for a running callback.
                    synchronized(SuccessListenerWrapper.this.lock) {
                        if (SuccessListenerWrapper.this.successListener != null) {
                            SuccessListenerWrapper.this.successListener.onSuccess(task.getResult());
                        }

                    }
                }
            });
        }

    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.successListener = null;
        }
    }
}
