package com.solneria.paraninewsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the local services. Clients in the same process get the service itself
 * through serviceReference. The reference is weak so a binder kept by the system does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<T>(service);
    }
}
