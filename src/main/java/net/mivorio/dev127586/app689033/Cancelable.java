/*
 * Declares one cancel operation whose flag says whether running work may be interrupted.
 */
package net.mivorio.dev127586.app689033;

public interface Cancelable {
	boolean cancel(boolean mayInterruptIfRunning);
}
