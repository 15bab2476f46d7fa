package com.lordezo.meriam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service returns from onBind; bound clients take the service from it.
 */
public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        this.serviceRef = new WeakReference<T>(service);
    }
}
