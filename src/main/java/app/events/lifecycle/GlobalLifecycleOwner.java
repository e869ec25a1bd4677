package app.events.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import coil.request.GlobalLifecycle;

/**
 * A {@link LifecycleOwner} whose lifecycle is always {@link GlobalLifecycle}.
 */
public final class GlobalLifecycleOwner implements LifecycleOwner {
    /**
     * Shared instance.
     */
    public static final GlobalLifecycleOwner INSTANCE = new GlobalLifecycleOwner();

    @Override
    public final Lifecycle getLifecycle() {
        return GlobalLifecycle.INSTANCE;
    }

    private GlobalLifecycleOwner() {}
}
