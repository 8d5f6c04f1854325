/*
 * Adds a pause gate to ThreadPoolExecutor. pause and resume set or clear a flag under one lock,
 * and beforeExecute, which each worker runs just before a task, waits on a condition of that lock
 * while the flag is set. resume wakes every waiting worker.
 */
package co.zenvafen.messenger.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor whose workers, while paused, wait before starting their next task; tasks
 * already running finish and new ones keep queueing.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private boolean isPaused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
                                      TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // A loop rather than an if: await can return without a signal, and the pool may be
            // paused again before the worker gets the lock back.
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait and the task still runs; the thread's interrupt status is
            // set again so that later code can see it.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll, because any number of workers may be waiting at the gate.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
