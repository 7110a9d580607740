/*
 * Small helpers for tasks: reading a finished task's outcome, guarding against the main thread,
 * running a callable on an executor as a task, and a latch released by either outcome.
 */
package app.tasks;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import taskapi.OnFailureListener;
import taskapi.OnSuccessListener;
import taskapi.Task;
import taskapi.TaskCompletionSource;

public final class TaskUtils {
    public static Object await(Task task) throws ExecutionException {
        // Reads the current state without waiting, so the task must already be complete;
        // BlockingTaskListener's latch is one way to wait first.
        if(!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        } else {
            return task.getResult();
        }
    }

    public static void checkNotMainThread(String message) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(message);
        }
    }

    public final Task call(Executor executor, final Callable callable) {
        final TaskCompletionSource completionSource = new TaskCompletionSource();

        // If the executor refuses the runnable, the task fails at once with that exception instead
        // of staying pending.
        try {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        completionSource.setResult(callable.call());
                    } catch (Exception e) {
                        completionSource.setException(e);
                    }
                }
            });
        } catch (Exception e) {
            completionSource.setException(e);
        }

        return completionSource.getTask();
    }

    public static final class BlockingTaskListener implements OnFailureListener, OnSuccessListener {
        /**
         * Starts at one, so the first success or failure releases waiters and any later countDown
         * does nothing.
         */
        public final CountDownLatch latch = new CountDownLatch(1);

        @Override
        public final void onSuccess(Object result) {
            this.latch.countDown();
        }

        @Override
        public final void onFailure(Exception exception) {
            this.latch.countDown();
        }

    }
}
