package net.mivorio.dev127586.app689033;

/**
 * A component that can be cancelled and asked whether it was.
 */
public interface Controller {
	void cancel();
	boolean isCancelled();
}
