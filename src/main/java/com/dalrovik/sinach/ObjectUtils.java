/*
 * True when both are null, else a.equals(b); b.equals is never called.
 */
package com.dalrovik.sinach;

// Null-safe object helpers.
final class ObjectUtils {

	private ObjectUtils() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
