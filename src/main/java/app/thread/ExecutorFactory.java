/*
 * Builds fixed-size thread pools whose threads are named from a prefix plus a counter and whose
 * uncaught exceptions are logged.
 */
package app.thread;

import com.huawei.hms.common.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工厂类
 *
 */
public abstract class ExecutorFactory {

    /**
     * 创建线程池
     *
     * @param threadNum 线程池线程数
     * @param name 线程池名称
     * @return 线程池
     */
    public static ExecutorService createThreadPool(int threadNum, String name) {
        // Core and maximum size are both threadNum, and the queue is unbounded, so the pool never
        // grows past threadNum. ThreadPoolExecutor rejects a threadNum of 0 or less with
        // IllegalArgumentException.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
            threadNum,
            threadNum,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            new NamedThreadFactory(name));
        // Lets core threads end after 60 idle seconds too, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * 线程工厂类
     *
     */
    public static class NamedThreadFactory implements ThreadFactory {
        public final String namePrefix;
        /**
         * Each factory counts from 1, giving names such as name-thread-1, name-thread-2 and so on.
         */
        public final AtomicInteger threadCounter = new AtomicInteger(1);

        /**
         * 构造方法
         *
         * @param name 名称前缀
         */
        public NamedThreadFactory(String name) {
            this.namePrefix = name + "-thread-";
        }

        /**
         * 创建线程，并设置异常回调
         *
         * @param runnable 可执行类
         * @return 线程
         */
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, namePrefix + threadCounter.getAndIncrement());
            // An uncaught exception is logged with the thread name and message and is not
            // rethrown.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Logger.e("ExecutorsManager", t.getName() + " : " + e.getMessage());
                }
            });
            return thread;
        }
    }

}
