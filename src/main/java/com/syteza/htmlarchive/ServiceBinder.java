package com.syteza.htmlarchive;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed out by AudioService and AudioCacheService; holds a weak reference to the service. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
