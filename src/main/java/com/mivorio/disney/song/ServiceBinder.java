/*
 * serviceRef.get() returns null once the service has been garbage collected, so a client holding
 * the binder must allow for that.
 */
package com.mivorio.disney.song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a bound client takes the service from serviceRef.
 * The reference is weak so the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    final WeakReference<T> serviceRef;

    ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
