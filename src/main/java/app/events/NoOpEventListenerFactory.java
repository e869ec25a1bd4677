package app.events;

import coil.EventListener;
import coil.request.ImageRequest;

/**
 * An {@link EventListener.Factory} that returns {@link EventListener#NONE} for every request.
 */
public final class NoOpEventListenerFactory implements EventListener.Factory {
    /**
     * The only instance, because the constructor is private; every request shares the one NONE
     * listener.
     */
    public static final NoOpEventListenerFactory INSTANCE = new NoOpEventListenerFactory();

    @Override
    public final EventListener create(ImageRequest imageRequest) {
        return EventListener.NONE;
    }

    private NoOpEventListenerFactory() {}
}
