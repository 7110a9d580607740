/*
 * Robolectric tests of the task API: completion through TaskCompletionSource and TaskImpl,
 * listener dispatch on given executors or the main thread, cancellation, and TaskUtils running
 * callables. Outcomes are checked through the calls list and the inline executor's count.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import taskapi.BackgroundTasks;
import taskapi.Task;
import taskapi.TaskCompletionSource;

@RunWith(RobolectricTestRunner.class)
public class TaskApiTest {
    private final List<Object> calls = new ArrayList<>();
    private int executed;
    /**
     * Runs each runnable inline on the calling thread and counts it, so listener effects are
     * visible at once.
     */
    private final Executor counting = runnable -> {
        executed++;
        runnable.run();
    };

    private static Task waitFor(Task task) throws InterruptedException {
        // Polls every 10 ms for up to 2000 rounds, about 20 seconds, and returns the task even if
        // it is still incomplete.
        for (int i = 0; i < 2000 && !task.isComplete(); i++) {
            Thread.sleep(10);
        }
        return task;
    }

    @Test
    public void listenersFireOnceOnTheirExecutor() {
        TaskCompletionSource source = new TaskCompletionSource();
        TaskImpl task = (TaskImpl) source.getTask();
        task.addOnSuccessListener(counting, calls::add);
        task.addOnSuccessListener(result -> calls.add("main:" + result));
        task.addOnFailureListener(counting, calls::add);
        source.setResult("a");
        // Only the first completion counts; later results and exceptions are ignored, so the
        // failure listener never runs.
        source.setResult("b");
        source.setException(new Exception());
        // One dispatch: the success listener on the counting executor.
        assertEquals(1, executed);
        assertEquals(List.of("a"), calls);
        // Listeners without an executor run on the main thread, after the caller returns.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("a", "main:a"), calls);
        // A listener added after completion is called at once.
        task.addOnSuccessListener(counting, calls::add);
        assertEquals(List.of("a", "main:a", "a"), calls);
        assertTrue(task.isSuccessful());
        // A completed task can no longer be cancelled.
        assertFalse(task.trySetCanceled());
    }

    @Test
    public void failedTaskReachesFailureListenersAndGetResultThrows() throws Exception {
        TaskCompletionSource source = new TaskCompletionSource();
        Task task = source.getTask();
        Exception error = new IllegalStateException("boom");
        ((TaskImpl) task).addOnSuccessListener(counting, calls::add);
        ((TaskImpl) task).addOnFailureListener(counting, calls::add);
        source.setException(error);
        assertEquals(List.of(error), calls);
        assertFalse(task.isSuccessful());
        assertSame(error, task.getException());
        try {
            // getResult throws a RuntimeException whose cause is the stored exception.
            task.getResult();
            fail();
        } catch (RuntimeException e) {
            assertSame(error, e.getCause());
        }
        try {
            // await reports the failure as an ExecutionException with the same cause.
            TaskUtils.await(task);
            fail();
        } catch (ExecutionException e) {
            assertSame(error, e.getCause());
        }
    }

    @Test
    public void cancelStopsListeners() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TaskCompletionSource source = new TaskCompletionSource();
        source.getTask().addOnSuccessListener(controller.get(), calls::add);
        // Stopping the activity cancels its listener, so the late result reaches no one even after
        // the looper idles.
        controller.pause().stop();
        source.setResult("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());

        TaskImpl canceled = new TaskImpl();
        canceled.addOnSuccessListener(counting, calls::add);
        canceled.addOnFailureListener(counting, calls::add);
        // Cancelling a pending task completes it; the later setResult is ignored and the result
        // stays null.
        assertTrue(canceled.trySetCanceled());
        canceled.setResult("x");
        assertTrue(canceled.isCanceled() && canceled.isComplete() && !canceled.isSuccessful());
        assertNull(canceled.getResult());
        // No listener, success or failure, runs for a cancelled task.
        assertEquals(0, executed);
        try {
            TaskUtils.await(canceled);
            fail();
        } catch (ExecutionException e) {
            // await on a cancelled task throws ExecutionException without a cause.
            assertNull(e.getCause());
        }
    }

    @Test
    public void callRunsTheCallableOnTheExecutor() throws Exception {
        // BackgroundTasks runs 2 * 3 on its shared executor, so the task's result is 6.
        assertEquals(6, TaskUtils.await(waitFor(BackgroundTasks.callAsync(() -> 2 * 3))));

        Exception error = new Exception("fails");
        // An exception thrown by the callable becomes the task's exception instead of propagating
        // to the caller.
        Task failed = new TaskUtils().call(counting, () -> {
            throw error;
        });
        assertSame(error, failed.getException());

        // An executor that rejects the work likewise yields a failed task, not a thrown exception.
        Task rejected = new TaskUtils().call(runnable -> {
            throw new RejectedExecutionException("full");
        }, () -> 1);
        assertTrue(rejected.getException() instanceof RejectedExecutionException);

        ThreadPoolExecutor executor = (ThreadPoolExecutor) TaskExecutors.createBackgroundExecutor();
        int cpus = Runtime.getRuntime().availableProcessors();
        // The background pool scales with processors: with 4 CPUs it keeps 5 core threads and
        // grows to at most 9, idle ones ending after 1 s.
        assertEquals(cpus + 1, executor.getCorePoolSize());
        assertEquals(cpus * 2 + 1, executor.getMaximumPoolSize());
        assertTrue(executor.allowsCoreThreadTimeOut());
        assertEquals(1, executor.getKeepAliveTime(TimeUnit.SECONDS));
        // The callable reports whether it ran off the main looper's thread.
        Task onPool = new TaskUtils().call(executor, () -> Thread.currentThread() != Looper.getMainLooper().getThread());
        assertEquals(true, TaskUtils.await(waitFor(onPool)));
        executor.shutdown();
    }
}
