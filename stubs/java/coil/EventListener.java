// Stand-in for the coil image loader's EventListener: NONE and the Factory that the app's library pieces name.
package coil;

import coil.request.ImageRequest;

/**
 * Declares none of coil's event callbacks, unlike coil.
 */
public interface EventListener {

    EventListener NONE = new EventListener() {
    };

    interface Factory {
        EventListener create(ImageRequest imageRequest);
    }
}
