package com.prilato.OneDirection.popularsong;

import android.os.Binder;

/** Binder that hands a bound service to its clients in this process. */
public class ServiceBinder<S> extends Binder {
    public final S serviceRef;

    public ServiceBinder(S service) {
        serviceRef = service;
    }
}
