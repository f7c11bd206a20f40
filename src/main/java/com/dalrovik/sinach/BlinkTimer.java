/*
 * Repeats a task every period ms on the handler of the thread that built it.
 */
package com.dalrovik.sinach;

import android.os.Handler;

// Runs a Runnable every period ms while running; its owner starts and stops it through the fields.
final class BlinkTimer {

	boolean running;
	final Handler handler = new Handler();
	long period = 500L;
	final Runnable task;

	BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// running is checked after each run, so clearing it stops the next repeat.
				if (running) {
					handler.postDelayed(this, period);
				}
			}
		};
	}
}
