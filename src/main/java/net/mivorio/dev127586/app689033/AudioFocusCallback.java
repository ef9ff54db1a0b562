/*
 * Receives audio focus gains and losses, with a flag saying whether quieter playback is allowed.
 */
package net.mivorio.dev127586.app689033;

public interface AudioFocusCallback {
	void onFocusGained();
    void onFocusLost(boolean canDuck);
}
