// Stand-in for the coil image loader's ImageRequest; the app's own coil.EventListener only names the type.
package coil.request;

/**
 * Empty, with no data or builder, unlike coil's.
 */
public class ImageRequest {
}
