package net.mivorio.dev127586.app689033;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; the reference may then be null.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Check get() for null on every use, since the service may already have been collected.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
