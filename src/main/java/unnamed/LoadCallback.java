/*
 * Callback of an emoji font load.
 */
package unnamed;

public interface LoadCallback {
}
