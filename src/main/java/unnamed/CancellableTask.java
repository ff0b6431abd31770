package unnamed;

/**
 * A task that can be asked to cancel and can report whether it was cancelled.
 */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
