/*
 * A lazily created pool of three threads is guarded by synchronized methods, so start and stop
 * called from different threads never see a half-replaced executor.
 */
package cn.lorvitor.data.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download tasks on a small pool; stop() interrupts them and a later start() makes a new
 * pool.
 */
public class ThreadPool {

    private ExecutorService executor;

    public synchronized void start(Runnable runa) {
        // isShutdown also covers a pool shut down some other way; a new pool is made, so execute
        // is never called on a stopped one, which would throw RejectedExecutionException.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.execute(runa);
    }

    public synchronized void stop() {
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued ones. A running task stops
            // only if it responds to the interrupt.
            executor.shutdownNow();
            executor = null;
        }
    }
}
