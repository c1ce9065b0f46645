/*
 * Name and type flag of one entry of a tar archive.
 */
package unnamed;

public final class TarEntry {
    public final String name;
    public final byte type;

    public TarEntry(String name, byte type) {
        this.name = name;
        this.type = type;
    }
}
