package com.zalveto.bash;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that no other request of this process uses, so pending intents
 * built for different requests do not replace each other.
 */
final class RequestIds {
	private static final AtomicInteger last = new AtomicInteger(100);

	private RequestIds() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
