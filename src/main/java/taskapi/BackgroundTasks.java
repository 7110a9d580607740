package taskapi;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import app.tasks.TaskExecutors;
import app.tasks.TaskUtils;

/**
 * Runs callables on a shared background executor and returns their tasks.
 */
public final class BackgroundTasks {
    private static final Executor EXECUTOR = TaskExecutors.createBackgroundExecutor();

    private BackgroundTasks() {
    }

    public static Task callAsync(Callable callable) {
        return new TaskUtils().call(EXECUTOR, callable);
    }
}
