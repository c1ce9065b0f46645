/*
 * Listener told of an emoji font load.
 */
package unnamed;

public interface LoadListener {
}
