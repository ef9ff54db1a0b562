package net.mivorio.dev127586.app689033;

/**
 * Lets the main thread stop a cache load or save running on a worker. After cancel, isCancelled
 * is true.
 */
public class DownloadTask implements Controller {
    /**
     * volatile, so the worker sees a cancel set on the main thread without locking.
     */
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
