package com.zalveto.bash;

/**
 * Null-safe comparison of two values.
 */
final class Equality {
	private Equality() {
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
