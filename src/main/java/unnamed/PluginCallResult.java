/*
 * CallResult over either a plugin call (kind 11, a PluginInvocation) or a direct callback (kind
 * 12, a DirectCallback), so both halves of EchoOfflineRecognition share one completion path.
 */
package unnamed;

public final class PluginCallResult implements CallResult {
    public final Object target;
    public final byte kind;

    public PluginCallResult(Object target, byte kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void resolve(JsonBuilder result) {
        if (kind == 11) {
            ((PluginInvocation) target).resolve(result);
        } else {
            ((DirectCallback) target).resolve(result.toString());
        }
    }

    @Override
    public void reject(String message) {
        if (kind == 11) {
            ((PluginInvocation) target).reject(message, null, null);
        } else {
            ((DirectCallback) target).reject(message);
        }
    }
}
