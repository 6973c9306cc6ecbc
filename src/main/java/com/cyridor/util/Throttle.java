package com.cyridor.util;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runs an action on a Handler at most once per interval (ms) and one at a time: each run gets a new
 * tag, and the next run waits until release is called with that tag, then at least until the
 * interval since the last run has passed. A release with an old tag (e.g. after stop) is ignored.
 */
public class Throttle {

	public interface ThrottleCallback<T> {
		public void execute(T tag);
	}

	protected ThrottleCallback<Integer> action;

	private final Handler handler;
	private final int interval;

	private boolean running = false;
	private int tag = 0;
	private Integer pending = null;
	private long lastRun = 0;

	private final Runnable runner = new Runnable() {
		public void run() {
			fire();
		}
	};

	public Throttle(Handler handler, int interval, ThrottleCallback<Integer> action) {
		this.handler = handler;
		this.interval = interval;
		this.action = action;
	}

	/**
	 * Starts running the action; the first run is at once when immediate, else after the interval.
	 */
	public synchronized void start(boolean immediate) {
		// Clears any pending tag and queued post first, so repeated starts never leave two runs
		// scheduled.
		stop();
		running = true;
		handler.postDelayed(runner, immediate ? 0 : interval);
	}

	public synchronized void stop() {
		running = false;
		pending = null;
		handler.removeCallbacks(runner);
	}

	/**
	 * Ends the run with this tag, so that the next one can follow.
	 */
	public synchronized void release(Integer done) {
		// Compared with equals because tags are boxed, and values above 127 are distinct objects.
		if (pending == null || !pending.equals(done))
			return;
		pending = null;
		// Waits out the rest of the interval: with the last run at 5000 and an interval of 1000, a
		// release at 5300 posts 700 ms later, and one after 6000 posts at once.
		if (running)
			handler.postDelayed(runner, Math.max(0, lastRun + interval - SystemClock.uptimeMillis()));
	}

	private void fire() {
		Integer t;
		synchronized (this) {
			if (!running || pending != null)
				return;
			pending = t = ++tag;
			// uptimeMillis stops in deep sleep, so the interval counts awake time only.
			lastRun = SystemClock.uptimeMillis();
		}
		// Runs outside the lock so that a long action does not block start, stop or release.
		action.execute(t);
	}
}
