package com.zalveto.bash;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
