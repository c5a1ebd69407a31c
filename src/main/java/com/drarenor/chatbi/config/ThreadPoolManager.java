/*
 * Holds five process-wide thread pools, built once in a static initializer and handed out wrapped
 * by TtlExecutors, so TransmittableThreadLocal values on the submitting thread are visible inside
 * the task. Each pool has its own named thread factory, a queue bounded at 1000 and a caller-runs
 * rejection policy, so under overload the submitter runs the task itself rather than losing it.
 * The class cannot be instantiated.
 */
package com.drarenor.chatbi.config;

import com.alibaba.ttl.threadpool.TtlExecutors;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * description: 线程池管理
 **/
public class ThreadPoolManager {
    /**
     * Raw executors; callers reach them only through the wrapping getters below.
     */
    private final static ExecutorService scenePool;
    private final static ExecutorService metricPool;
    private final static ExecutorService pipelineExecutorPool;
    private final static ExecutorService standardWordsPool;
    private final static ExecutorService appStandardWordsPool;


    static {
        // Each factory numbers its threads from 1 with its own counter, giving scene-thread-1,
        // scene-thread-2 and so on, so a thread's name shows its pool.
        final ThreadFactory sceneThreadFactory = new ThreadFactory() {
            // Atomic increment keeps names unique when threads are created at the same time.
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private static final String namePrefix = "scene-thread-";

            @Override
            public Thread newThread(Runnable r) {
                // A new Thread takes its daemon flag and priority from the thread that creates it;
                // the checks below reset both, so pool threads keep the JVM alive and run at
                // normal priority whoever triggered their creation.
                Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
                // 确保线程是非守护线程
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                // 设置线程优先级为标准优先级
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };

        // Built the same way as the scene factory, with the prefix metric-thread-.
        final ThreadFactory metricThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private static final String namePrefix = "metric-thread-";

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
                // 确保线程是非守护线程
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                // 设置线程优先级为标准优先级
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };

        // Built the same way as the scene factory, with the prefix pipelineExecutor-thread-.
        final ThreadFactory pipelineExecutorThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private static final String namePrefix = "pipelineExecutor-thread-";

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
                // 确保线程是非守护线程
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                // 设置线程优先级为标准优先级
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };

        // Built the same way as the scene factory, with the prefix standardWords-thread-.
        final ThreadFactory standardWordsThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private static final String namePrefix = "standardWords-thread-";

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
                // 确保线程是非守护线程
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                // 设置线程优先级为标准优先级
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };

        // Built the same way as the scene factory, with the prefix appStandardWords-thread-.
        final ThreadFactory appStandardWordsThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);
            private static final String namePrefix = "appStandardWords-thread-";

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, namePrefix + threadNumber.getAndIncrement());
                // 确保线程是非守护线程
                if (t.isDaemon()) {
                    t.setDaemon(false);
                }
                // 设置线程优先级为标准优先级
                if (t.getPriority() != Thread.NORM_PRIORITY) {
                    t.setPriority(Thread.NORM_PRIORITY);
                }
                return t;
            }
        };


        // Threads beyond the 64 core start only when the queue is full: 64 tasks run, 1000 wait,
        // up to 36 more threads start, and past 1100 tasks in flight the caller runs the task.
        // Extra threads idle for 120 seconds end.
        scenePool = new ThreadPoolExecutor(64, 100, 120L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                sceneThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());

        metricPool = new ThreadPoolExecutor(64, 100, 120L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                metricThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Same policy with a 256-thread ceiling, so once the queue is full up to 192 threads are
        // added beyond the 64 core.
        pipelineExecutorPool = new ThreadPoolExecutor(64, 256, 120L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                pipelineExecutorThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Smaller core of 16, and threads above the core end after 60 idle seconds.
        standardWordsPool = new ThreadPoolExecutor(16, 100, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                standardWordsThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Same sizing as standardWordsPool but with its own threads and queue.
        appStandardWordsPool = new ThreadPoolExecutor(16, 100, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(1000),
                appStandardWordsThreadFactory,
                new ThreadPoolExecutor.CallerRunsPolicy());
    }

    private ThreadPoolManager() {
        // 私有构造函数，防止实例化
    }

    public static ExecutorService getScenePool() {
        // The wrapper captures TransmittableThreadLocal values at submit time and restores them in
        // the worker around the task; shutdown calls pass through to the shared pool and affect
        // every caller.
        return TtlExecutors.getTtlExecutorService(scenePool);
    }

    public static ExecutorService getMetricPool() {
        return TtlExecutors.getTtlExecutorService(metricPool);
    }

    public static ExecutorService getPipelineExecutorPool() {
        return TtlExecutors.getTtlExecutorService(pipelineExecutorPool);
    }

    public static ExecutorService getStandardWordsPool() {
        return TtlExecutors.getTtlExecutorService(standardWordsPool);
    }

    public static ExecutorService getAppStandardWordsPool() {
        // Backed by a pool separate from getStandardWordsPool, so a backlog in one does not queue
        // work in the other.
        return TtlExecutors.getTtlExecutorService(appStandardWordsPool);
    }

}
