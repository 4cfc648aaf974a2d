package unnamed;

/**
 * Reads one resource of a dictionary file through a shared StreamBuffer. The buffer keeps the
 * resource from its start, so seek can go to any offset below the buffer's capacity.
 */
public final class BlockReader {
    final int resourceId;
    private final Source source;
    private final StreamBuffer buffer;

    public BlockReader(DictFile file, int resourceId, StreamBuffer buffer) {
        this.resourceId = resourceId;
        this.source = new Source(file, resourceId);
        this.buffer = buffer;
    }

    public final void seek(int offset) {
        this.buffer.readAhead(this.source, offset);
    }

    /**
     * Returns the number of bytes read, which is less than len only at the buffer's end.
     */
    public final int read(byte[] dst, int off, int len) {
        return this.buffer.read(this.source, dst, off, len);
    }

    /**
     * Closes the resource and empties the buffer for the next reader.
     */
    public final void release() {
        this.buffer.closeSource(this.source);
    }
}
