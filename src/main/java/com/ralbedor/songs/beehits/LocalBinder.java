/*
 * Binder that holds its service only through a weak reference, so a client holding the binder does
 * not keep the service alive; the reference may read null.
 */
package com.ralbedor.songs.beehits;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services; a bound client reads the service through
 * serviceReference.
 */
public class LocalBinder extends Binder {
    final WeakReference<? extends Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
