/*
 * Runs a Task in the thread pool as a FutureTask with a null result, and exposes that Task through
 * a field.
 */
package com.selnotro.cache.internal;

import java.util.concurrent.FutureTask;

/**
 * Task的任务执行者，是运行在线程池中的具体执行者。<br>
 * <br>
 * <b>注意</b><br>
 * 调整任务的优先级时，需要用到，因此必须保证它的可见性。
 */
public class CacheFutureTask extends FutureTask<Object> {
    final Task task;
    
    public CacheFutureTask(Task task) {
        super(task, null);
        this.task = task;
    }
}
