/*
 * Runs CacheFutureTask jobs on a thread pool whose queue is ordered by Task.getPriorityCode,
 * smallest first. exec submits a job and then resizes the core pool from the queue length. adjuest
 * reinserts a queued job so a changed priority takes effect, and clear drops queued jobs. All
 * three synchronize on the executor.
 */
package com.selnotro.cache.internal;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class ThreadManager {

    private final int minCorePoolSize;
    private final int poolScale;
    private final ThreadPoolExecutor executor;

    private final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "CacheTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Pairs that are not both CacheFutureTask compare as equal, so they keep no defined order
     * relative to each other.
     */
    private final Comparator<Runnable> comparator = new Comparator<Runnable>() {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            int result = 0;
            if (o1 instanceof CacheFutureTask && o2 instanceof CacheFutureTask) {
                final Task t1 = ((CacheFutureTask) o1).task;
                final Task t2 = ((CacheFutureTask) o2).task;
                result = t1.getPriorityCode() - t2.getPriorityCode();
            }
            return result;
        }
    };
    private final PriorityBlockingQueue<Runnable> workQueue;

    /**
     * 初始化线程池
     * 
     * @param corePoolSize 线程池核心大小
     * @param maxPoolSize 线程池最大大小
     * @param keepAliveTime 空闲线程存活时间(秒)
     * @param scale 线程池缩放系数(最小为4),核心大小按排队任务数除以该系数调整
     */
    public ThreadManager(int corePoolSize, int maxPoolSize, int keepAliveTime, int scale) {
    	this.workQueue = new PriorityBlockingQueue<Runnable>(10, comparator);
        this.minCorePoolSize = corePoolSize;
        this.poolScale = Math.max(4, scale);
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue,
                threadFactory);
    }

    /**
     * With an unbounded queue the executor never starts threads beyond the core size, so growth
     * comes from raising the core size here. For example, 5 queued jobs shift out in 3 steps,
     * giving 1<<3 = 8, and with scale 4 the core size becomes max(minimum, 2). An empty queue
     * gives 1<<0 = 1, so the minimum applies.
     */
    void exec(CacheFutureTask task) {
        synchronized (executor) {
            executor.execute(task);
            final int count = executor.getQueue().size();
            final int oldPoolSize = executor.getCorePoolSize();
            int size = 0;
            int startCount = count;
            // round the queue size up to a power of two
            while (startCount != 0) {
                startCount >>= 1;
                size++;
            }
            size = 1 << size;
            size = Math.max(minCorePoolSize, size / poolScale);
            // never above the configured maximum, which the executor refuses
            size = Math.min(size, executor.getMaximumPoolSize());
            if (size != oldPoolSize) {
                executor.setCorePoolSize(size);
            }
        }
    }

    /**
     * The queue does not reorder an entry whose priority changed, so a still-queued job is taken
     * out and resubmitted. A job that is already running or finished is not in the queue and is
     * left alone.
     */
    void adjuest(CacheFutureTask task) {
        synchronized (executor) {
            final boolean flag = executor.remove(task);
            if (flag) {
            	executor.execute(task);
            }
        }
    }

    /**
     * Only queued jobs are dropped; running jobs continue.
     */
    void clear() {
        synchronized (executor) {
            final BlockingQueue<Runnable> queue = executor.getQueue();
            queue.clear();
        }
    }
}
