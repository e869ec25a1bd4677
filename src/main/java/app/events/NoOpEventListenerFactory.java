package app.events;

import coil.EventListener;
import coil.request.ImageRequest;

/**
 * An {@link EventListener.Factory} that returns {@link EventListener#NONE} for every request.
 */
public final class NoOpEventListenerFactory implements EventListener.Factory {
    /**
     * Shared instance.
     */
    public static final NoOpEventListenerFactory INSTANCE = new NoOpEventListenerFactory();

    @Override
    public final EventListener create(ImageRequest imageRequest) {
        return EventListener.NONE;
    }

    private NoOpEventListenerFactory() {}
}
