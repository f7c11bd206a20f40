package com.dalrovik.sinach;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out a new PendingIntent request code on each call.
final class RequestCodes {

	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
