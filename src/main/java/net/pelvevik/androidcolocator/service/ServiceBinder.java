/*
 * Binder returned by the service's onBind, giving bound clients that same service instance.
 */
package net.pelvevik.androidcolocator.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    public final CoLocatorService service;

    public ServiceBinder(final CoLocatorService service) {
        this.service = service;
    }
}
