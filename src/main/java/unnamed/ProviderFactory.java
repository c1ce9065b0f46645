/*
 * ValueProvider whose get() switches on type. Type 0 returns a new LifecycleObserver over the
 * payload. Any other value registers a LifecycleCallback on the payload owner's lifecycle and
 * returns Unit.INSTANCE.
 */
package unnamed;

public final class ProviderFactory implements ValueProvider {
	public final Object payload;
	public final byte type;

	public ProviderFactory(final Object payload, final byte type) {
		this.type = type;
		this.payload = payload;
	}

	@Override
	public final Object get() {
		switch (this.type) {
		case 0:
			return new LifecycleObserver((LifecycleSource) this.payload);
		default:
			// This cast throws ClassCastException if the payload does not match the type byte.
			LifecycleOwnerImpl owner = (LifecycleOwnerImpl) this.payload;
			owner.lifecycle().register(new LifecycleCallback(owner, (byte) 0));
			return Unit.INSTANCE;
		}
	}
}
