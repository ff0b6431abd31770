/*
 * Holds a one-way cancel flag; volatile makes a cancel() from one thread visible to the worker's
 * next isCancelled().
 */
package unnamed;

/**
 * A cancel flag that another thread may raise while the work runs.
 */
public class SimpleCancellableTask implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
