/*
 * Decompressing bzip2 stream for model archives; commons-compress does the work.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public final class Bzip2Input extends BZip2CompressorInputStream {
    public Bzip2Input(InputStream input) throws IOException {
        super(input);
    }
}
