/*
 * Holds the service only weakly, so the binder does not keep it alive; get() can return null.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
