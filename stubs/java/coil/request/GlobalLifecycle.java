// Stand-in for the coil image loader's GlobalLifecycle: a Lifecycle that is always RESUMED, so a new
// observer at once goes through create, start and resume.
package coil.request;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class GlobalLifecycle extends Lifecycle {
    public static final GlobalLifecycle INSTANCE = new GlobalLifecycle();

    private final LifecycleOwner owner = () -> this;

    private GlobalLifecycle() {
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        // Other observers are ignored here, whereas coil requires a DefaultLifecycleObserver and
        // throws for anything else.
        if (observer instanceof LifecycleEventObserver) {
            LifecycleEventObserver eventObserver = (LifecycleEventObserver) observer;
            eventObserver.onStateChanged(owner, Event.ON_CREATE);
            eventObserver.onStateChanged(owner, Event.ON_START);
            eventObserver.onStateChanged(owner, Event.ON_RESUME);
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
    }

    @Override
    public State getCurrentState() {
        return State.RESUMED;
    }
}
