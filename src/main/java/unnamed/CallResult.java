/*
 * One pending answer to a caller, whether a plugin call from the page or a direct callback.
 */
package unnamed;

public interface CallResult {
    void resolve(JsonBuilder result);

    void reject(String message);
}
