package com.dalrovik.sinach;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder that hands a bound client its service.
public class ServiceBinder<T extends Service> extends Binder {

	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
