/*
 * The reference is weak, so a client holding the binder doesn't keep the service alive, and
 * serviceRef.get() can return null.
 */
package juz.amma.lengkap.juz.amma.lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
