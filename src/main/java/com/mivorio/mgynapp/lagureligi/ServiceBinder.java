/*
 * Clients read the service with serviceReference.get(), which returns null once the service has
 * been collected, so each use needs a null check.
 */
package com.mivorio.mgynapp.lagureligi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. It holds the service weakly, so a bound client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
