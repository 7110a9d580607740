package taskapi;

import java.util.concurrent.Executor;

import app.tasks.TaskExecutors;

/**
 * The executor listeners run on when none is given: the main thread.
 */
public final class ExecutorHolder {
    private ExecutorHolder() {
    }

    public static Executor get() {
        return TaskExecutors.getMainThreadExecutor();
    }
}
