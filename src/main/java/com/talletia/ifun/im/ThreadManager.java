/*
 * Provides two separate ways to run background work: a lazily built shared ThreadPool sized from
 * the processor count, and a singleton that hands out one named single-thread executor per
 * ThreadPoolType. Both singletons use double-checked locking on ThreadManager.class with volatile
 * fields, and neither is shut down here.
 */
package com.talletia.ifun.im;

import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
    private static volatile ThreadPool pool;

    public static ThreadPool getPool() {
        if (pool == null) {
            synchronized (ThreadManager.class) {
                if (pool == null) {
                    // With 4 processors this gives 4 core threads, a maximum of 9 and zero
                    // keep-alive.
                    int core = Runtime.getRuntime().availableProcessors();
                    int max = 2 * core + 1;
                    pool = new ThreadPool(core, max, 0);
                }
            }
        }
        return pool;
    }

    public static class ThreadPool {
        private int corePoolSize;
        private int maximumPoolSize;
        private long keepAliveTime;
        private ThreadPoolExecutor executor;

        private ThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        /**
         * Null tasks are ignored, and the executor is created on first use inside this
         * synchronized method. Because the deque is unbounded, tasks wait in the queue once
         * corePoolSize threads are busy instead of starting extra threads.
         */
        public synchronized void execute(Runnable runnable) {
            if (runnable != null) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(corePoolSize,
                            maximumPoolSize,
                            keepAliveTime,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingDeque<Runnable>(),
                            Executors.defaultThreadFactory(),
                            new ThreadPoolExecutor.AbortPolicy());

                }
                executor.execute(runnable);
            }
        }

        /**
         * Only tasks still waiting in the queue can be removed; running tasks continue. A call
         * before the first execute does nothing.
         */
        public void removeTask(Runnable runnable) {
            if (executor != null) {
                executor.getQueue().remove(runnable);
            }
        }

    }

    private static volatile ThreadManager instance;
    private HashMap<ThreadPoolType, ExecutorService> executors = new HashMap<>();


    public enum ThreadPoolType {
        PUSH_DB_OPERATOR,
        PUBLISH
    }

    /**
     * Each type gets its own single-thread executor, created once under the instance lock. Tasks
     * of one type therefore run in submission order on one thread named after the type, for
     * example PUBLISH.
     */
    public synchronized ExecutorService getExecutor(final ThreadPoolType type) {
        ExecutorService executorService = executors.get(type);
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull Runnable r) {
                    Thread t = new Thread(r);
                    String name = type.name();
                    t.setName(name);
                    return t;
                }
            });
            executors.put(type, executorService);
        }
        return executorService;
    }

    private ThreadManager() {
    }

    public static ThreadManager getInstance() {
        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    instance = new ThreadManager();
                }
            }
        }
        return instance;
    }
}
