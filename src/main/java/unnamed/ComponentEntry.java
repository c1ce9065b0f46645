/*
 * A registered component: its name, its class and, once load() has run, its instance.
 */
package unnamed;

public final class ComponentEntry {
    public final WebBridge bridge;
    public final String name;
    public final Class<? extends Component> type;
    public volatile Component instance;

    public ComponentEntry(WebBridge bridge, String name, Class<? extends Component> type) {
        this.bridge = bridge;
        this.name = name;
        this.type = type;
    }

    // Creates the component once, joins it to the bridge and runs its load().
    public synchronized Component load() {
        if (instance == null) {
            Component component;
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
            component.bridge = bridge;
            component.name = name;
            component.load();
            instance = component;
        }
        return instance;
    }
}
