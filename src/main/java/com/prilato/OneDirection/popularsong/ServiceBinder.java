/*
 * Binder for local clients that holds its service through a weak reference.
 */
package com.prilato.OneDirection.popularsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound service to its clients in this process, without keeping it alive. */
public class ServiceBinder<S> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients check the result before
     * using it.
     */
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
