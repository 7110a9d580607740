/*
 * Provides the two kinds of executor the task code uses: one that posts work to the Android main
 * thread, and fresh thread pools for background work.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutors {
    private static final TaskExecutors INSTANCE = new TaskExecutors();

    private final Executor mainThreadExecutor = new MainThreadExecutor();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Sizes scale with the device: with 4 processors the core size is 5 and the maximum is 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    public static ExecutorService createBackgroundExecutor() {
        // With an unbounded queue, surplus tasks wait instead of adding threads past the core
        // size. Idle threads, core threads included, exit after one second.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
                1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // Runs every submitted task on the Android main thread.
    static final class MainThreadExecutor implements Executor {
        private MainThreadExecutor() {
        }

        @Override
        public final void execute(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static Executor getMainThreadExecutor() {
        return INSTANCE.mainThreadExecutor;
    }

}
