/*
 * Reads a tar archive entry by entry; read returns the current entry's data. commons-compress does
 * the work.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public final class TarInput extends TarArchiveInputStream {
    public TarInput(InputStream input) {
        super(input);
    }

    // Returns null after the last entry.
    public TarEntry nextEntry() throws IOException {
        TarArchiveEntry entry = getNextEntry();
        return entry == null ? null : new TarEntry(entry.getName(), entry.getLinkFlag());
    }
}
