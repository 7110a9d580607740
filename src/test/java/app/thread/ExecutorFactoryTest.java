/*
 * Tests ExecutorFactory: a fixed pool's size, queueing and thread names, and the thread factory's
 * logging of uncaught exceptions. A latch holds every task until the pool's state has been
 * checked.
 */
package app.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExecutorFactoryTest {

    @Test
    public void namesThreadsAndNeverGrowsPastTheThreadCount() throws Exception {
        // A pool of two threads whose names start with "scan".
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ExecutorFactory.createThreadPool(2, "scan");
        final Set<String> names = new TreeSet<>();
        final CountDownLatch gate = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(5);
        for (int i = 0; i < 5; i++) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each task blocks here, so the first two occupy both threads and the rest
                        // wait in the queue.
                        gate.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    synchronized (names) {
                        names.add(Thread.currentThread().getName());
                    }
                    done.countDown();
                }
            });
        }
        // Five tasks on two threads: two run, three wait in the queue.
        assertEquals(2, pool.getPoolSize());
        assertEquals(3, pool.getQueue().size());
        // Releases all five tasks at once.
        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Threads are named prefix-thread-n counting from 1; the TreeSet sorts the names for a
        // stable comparison.
        assertEquals("[scan-thread-1, scan-thread-2]", names.toString());
        // The three queued tasks never made the pool grow beyond its two threads.
        assertEquals(2, pool.getLargestPoolSize());
        pool.shutdown();
    }

    @Test
    public void logsATaskThatThrowsWithItsThreadName() throws Exception {
        Thread thread = new ExecutorFactory.NamedThreadFactory("upload").newThread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("no network");
            }
        });
        thread.start();
        // join waits until the thread has died, so its handler has already logged under
        // ExecutorsManager as "name : message".
        thread.join();
        assertEquals("upload-thread-1 : no network", ShadowLog.getLogsForTag("ExecutorsManager").get(0).msg);
    }
}
