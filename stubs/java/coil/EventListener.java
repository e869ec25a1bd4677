package coil;

import coil.request.ImageRequest;

/**
 * Image request listener; NONE ignores every request.
 */
public interface EventListener {

    EventListener NONE = new EventListener() {
    };

    interface Factory {
        EventListener create(ImageRequest imageRequest);
    }
}
