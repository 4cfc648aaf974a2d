package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A dictionary file shipped as a JAR resource: a header, a directory of numbered resources and
 * their bytes. Layout (big-endian, strings as DataOutput.writeUTF):
 * "MDIC", code, name, int catalog id, int product id, int site id, short resource count, then per
 * resource int offset (from the start of the file) and int size, then the resource bytes.
 * open() reads header and directory; openResource reads one resource into memory, so the whole
 * file is never held at once.
 */
public final class DictFile {
    private final String resourceName;
    private DictInfo info;
    private int id;
    private int[] offsets;
    private int[] sizes;

    public DictFile(String resourceName) {
        this.resourceName = resourceName;
    }

    private DataInputStream openStream() throws IOException {
        InputStream in = this.getClass().getResourceAsStream(this.resourceName);
        if (in == null) {
            throw new IOException(this.resourceName + " not found");
        }
        return new DataInputStream(in);
    }

    /**
     * The header stays readable after close().
     */
    public final void open() throws IOException {
        DataInputStream in = this.openStream();
        try {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!"MDIC".equals(new String(magic, "ISO-8859-1"))) {
                throw new IOException(this.resourceName + " is no dictionary file");
            }
            String code = in.readUTF();
            String name = in.readUTF();
            this.id = in.readInt();
            int productId = in.readInt();
            int siteId = in.readInt();
            this.info = new DictInfo(code, name, productId, siteId);
            int count = in.readUnsignedShort();
            this.offsets = new int[count];
            this.sizes = new int[count];
            for (int i = 0; i < count; i++) {
                this.offsets[i] = in.readInt();
                this.sizes[i] = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    /**
     * No stream stays open between reads; this drops the directory.
     */
    public final void close() {
        this.offsets = null;
        this.sizes = null;
    }

    public final ResourceReader openResource(int resourceId) throws IOException {
        byte[] data = new byte[this.sizes[resourceId]];
        DataInputStream in = this.openStream();
        try {
            // A JAR stream may skip fewer bytes than asked.
            int skipped = 0;
            while (skipped < this.offsets[resourceId]) {
                int n = in.skipBytes(this.offsets[resourceId] - skipped);
                if (n <= 0) {
                    throw new EOFException(this.resourceName);
                }
                skipped += n;
            }
            in.readFully(data);
        } finally {
            in.close();
        }
        return new ResourceReader(new ByteArrayInputStream(data));
    }

    public final long getResourceSize(long resourceId) {
        return this.sizes[(int) resourceId];
    }

    public final DictInfo getInfo() {
        return this.info;
    }

    /**
     * The catalog id: which key sets and icons the search screen uses.
     */
    public final int getId() {
        return this.id;
    }
}
