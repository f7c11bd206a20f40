/*
 * Cancel intents act twice. onStartCommand marks their key at once on the main thread, and the
 * same intent is also queued like any job and clears the mark when the worker reaches it. Jobs
 * queued before the cancel see the mark through isCancelled and can stop. Jobs queued after it run
 * normally, because the mark is gone by then. A null key is an ordinary entry in the set.
 */
package com.dalrovik.sinach;

import android.app.IntentService;
import android.content.Intent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// An IntentService whose running or queued jobs for a key (an extra) a cancel action stops.
abstract class CancellableIntentService extends IntentService {

	private final String cancelAction;
	private final String keyExtra;

	// Keys whose running or queued job is cancelled; the cancel intent clears its key when its own
	// turn in the queue comes, after every job it could apply to.
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<>());

	CancellableIntentService(String name, String cancelAction, String keyExtra) {
		super(name);
		this.cancelAction = cancelAction;
		this.keyExtra = keyExtra;
	}

	// Runs on the main thread, so a cancel reaches a job the worker is running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && cancelAction.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(keyExtra));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String key = intent.getStringExtra(keyExtra);
		if (cancelAction.equals(intent.getAction())) {
			cancelled.remove(key);
		} else {
			handle(intent, key);
		}
	}

	final boolean isCancelled(String key) {
		return cancelled.contains(key);
	}

	// does the job of an intent other than the cancel
	abstract void handle(Intent intent, String key);
}
