/*
 * Runs an action repeatedly on a Handler, every intervalMs milliseconds (500 by default), with the
 * first run one interval after start. stop removes the pending tick, and the Handler uses the
 * looper of the thread that created the task.
 */
package net.mivorio.dev127586.app689033;

import android.os.Handler;

public final class RepeatingTask {
	Runnable action;
	Handler handler;
	int intervalMs = 500;
	private boolean running;
	Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (action == null) {
				return;
			}
			action.run();
			// Each tick reschedules itself after running the action, so the real spacing is the
			// interval plus the action's run time.
			handler.postDelayed(tick, intervalMs);
		}
	};

	public RepeatingTask(Runnable theAction) {
		action = theAction;
		handler = new Handler();
	}

	public void start() {
		if (running) {
			return;
		}
		handler.postDelayed(tick, intervalMs);
		running = true;
	}

	public void stop() {
		handler.removeCallbacks(tick);
		running = false;
	}
}
