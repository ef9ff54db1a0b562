package net.mivorio.dev127586.app689033;

/**
 * A component that can be reset and asked whether it is active.
 */
public interface Controller {
	void reset();
	boolean isActive();
}
