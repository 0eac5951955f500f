/*
 * Adds only a type parameter to LocalBinder and passes the service straight through to it.
 */
package com.ralbedor.songs.beehits;

import android.app.Service;

/**
 * The LocalBinder under the name the services use when they hand themselves out.
 */
public class ServiceBinder<S extends Service> extends LocalBinder {

    public ServiceBinder(S service) {
        super(service);
    }
}
