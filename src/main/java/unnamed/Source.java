package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One resource of a dictionary file as a stream that StreamBuffer reads from; open() (re)opens it
 * at its start, and StreamBuffer closes it.
 */
public final class Source {
    DataInputStream stream;
    private final DictFile file;
    private final int resourceId;

    Source(DictFile file, int resourceId) {
        this.file = file;
        this.resourceId = resourceId;
    }

    final void open() throws IOException {
        this.stream = this.file.openResource(this.resourceId);
    }
}
