package com.galbenia.song.kpop.icecream;

import android.os.Binder;

/**
 * Handed out by a service's onBind, so that a client in the same process gets the service back.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
