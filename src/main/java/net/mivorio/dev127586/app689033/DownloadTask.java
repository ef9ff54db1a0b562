package net.mivorio.dev127586.app689033;

/**
 * Lets the main thread stop a cache load or save running on a worker. After reset, isActive is
 * true: the callers read it as "this task was cancelled".
 */
public class DownloadTask implements Controller {
    private volatile boolean cancelled;

    @Override
    public void reset() {
        cancelled = true;
    }

    @Override
    public boolean isActive() {
        return cancelled;
    }
}
