package co.zenvafen.messenger.util;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A task that is submitted to its executor when it gains its first observer
 * and cancelled when it loses its last one.
 *
 * Usage:
 *
 * <code>{@literal
 * class MyTask extends ObservationTriggeredTask {
 *   public MyTask(ExecutorService executor) {
 *     super(executor);
 *   }
 *   public void run() {
 *     // Do something useful...
 *   }
 * }
 *
 * ExecutorService executor = ...;
 * MyTask myTask = new MyTask(executor);
 * myTask.addObserver((target, data) -> {
 *   // React to task state change...
 * });
 *
 * // the above addObserver call submits myTask to the executor; the next deleteObservers call cancels it.
 *
 * myTask.deleteObservers();
 *
 * }</code>
 */
public abstract class ObservationTriggeredTask extends Observable implements Runnable {

    private final ExecutorService executor;
    private Future future;

    public ObservationTriggeredTask(ExecutorService executor) {
        super();
        this.executor = executor;
    }

    protected ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Submits the task only on the transition from zero to one observer, under the lock so
     * concurrent adds cannot submit twice.
     */
    @Override
    public void addObserver(Observer observer) {
        synchronized (this) {
            int countBefore = countObservers();
            super.addObserver(observer);
            if (countBefore == 0) {
                start();
            }
        }
    }

    private void start() {
        future = executor.submit(this);
    }

    /**
     * Cancels once the last observer is removed; removing an absent observer from an empty set
     * also calls stop.
     */
    @Override
    public synchronized void deleteObserver(Observer observer) {
        super.deleteObserver(observer);
        int countAfter = countObservers();
        if (countAfter == 0) {
            stop();
        }
    }

    @Override
    public synchronized void deleteObservers() {
        // Always calls stop, even when there were no observers.
        super.deleteObservers();
        stop();
    }

    private void stop() {
        // Nothing to cancel if the task was never started
        if (future != null) {
            // Passing false never interrupts a run in progress; it only prevents one that has not
            // started. The future is kept, so a later first observer submits a fresh run.
            future.cancel(false);
        }
    }
}
