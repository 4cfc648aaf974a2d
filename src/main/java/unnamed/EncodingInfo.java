package unnamed;

import java.io.IOException;

/**
 * The encoding resource of a dictionary file: one byte naming the charset of its text. 1 is the
 * hand-coded Cyrillic single-byte mapping, 4 is UTF-8, anything else ISO-8859-1.
 */
public final class EncodingInfo {
    private int encoding;

    final void read(ResourceReader reader) throws IOException {
        this.encoding = reader.readUByte();
    }

    final int getEncoding() {
        return this.encoding;
    }
}
