package com.mivorio.dev137436.app234805;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself. */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
