/*
 * Buffers reads from one Source at a time in a fixed byte array, where readPos and writePos mark
 * the buffered bytes not yet handed out. Switching to a different Source closes the old stream,
 * opens the new one and empties the buffer. Nothing can be buffered until allocate sets a non-zero
 * capacity, and the array is never grown or compacted, so once writePos reaches capacity no
 * further bytes are fetched. Checked exceptions from the streams are rethrown unchecked.
 */
package unnamed;

/**
 * Sequential input buffer that reads from a {@link Source}, supports
 * limited read-ahead and block transfer into an external array.
 */
public final class StreamBuffer {
    private int readPos;
    private int writePos;
    private byte[] buffer;
    private int capacity = 0;
    private Source source;

    public StreamBuffer() {
        this.buffer = null;
        this.reset();
    }

    public final void allocate(int size) {
        // Takes effect only while capacity is still 0; later calls keep the existing buffer.
        if (this.capacity == 0) {
            this.capacity = size;
            this.buffer = new byte[size];
        }
    }

    private void reset() {
        this.source = null;
        this.writePos = 0;
        this.readPos = 0;
    }

    // ensures src is the active source; reopens stream on change
    private void openSource(Source src) {
        try {
            if (src != this.source) {
                // Closes the previous source's stream only if there is one; the new source is
                // opened either way.
                if (this.source != null && this.source.stream != null) {
                    this.source.stream.close();
                    this.source.stream = null;
                }
                src.open();
                this.source = src;
                this.writePos = 0;
                this.readPos = 0;
            } else if (this.source.stream == null) {
                this.source.open();
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Hands out buffered bytes first, then makes at most one stream read for the rest, limited by
     * the space left, so the result can be shorter than len. Example: 10 bytes buffered, len 30
     * and 12 bytes of space give at most 22.
     */
    public final int read(Source src, byte[] buf, int off, int len) {
        try {
            this.openSource(src);
            int avail = this.writePos - this.readPos;
            int want = Math.min(avail, len);
            int needed = len - want;
            if (needed > 0) {
                int space = this.capacity - this.writePos;
                int count = Math.min(needed, space);
                int fetched = this.source.stream.read(this.buffer, this.writePos, count);
                // -1 at the end of the stream adds nothing.
                if (fetched > 0) {
                    want += fetched;
                    this.writePos += fetched;
                }
            }
            System.arraycopy(this.buffer, this.readPos, buf, off, want);
            this.readPos += want;
            return want;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Like read, but the stream must deliver every requested byte; only the space left is
     * requested, so fewer than len bytes reach buf when the buffer is nearly full.
     */
    public final void readFully(Source src, byte[] buf, int off, int len) {
        try {
            this.openSource(src);
            int avail = this.writePos - this.readPos;
            int want = Math.min(avail, len);
            int needed = len - want;
            if (needed > 0) {
                int space = this.capacity - this.writePos;
                int count = Math.min(needed, space);
                this.source.stream.readFully(this.buffer, this.writePos, count);
                want += count;
                this.writePos += count;
            }
            System.arraycopy(this.buffer, this.readPos, buf, off, want);
            this.readPos += want;
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Moves readPos to min(count, capacity) when that point is already buffered; otherwise one
     * read extends the buffer and readPos lands at the new writePos. Example: capacity 100,
     * writePos 40 and count 30 give 30. Returns the new readPos.
     */
    public final int readAhead(Source src, int count) {
        try {
            try {
                this.openSource(src);
                int want = Math.min(count, this.capacity);
                if (want > this.writePos) {
                    int n = this.source.stream.read(this.buffer, this.writePos, want - this.writePos);
                    if (n > 0) {
                        this.writePos += n;
                    }
                    this.readPos = this.writePos;
                } else {
                    this.readPos = want;
                }
                return this.readPos;
            } catch (Exception e) {
                System.out.println(e);
                throw e;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    public final void closeSource(Source src) {
        try {
            if (src.stream != null) {
                src.stream.close();
                src.stream = null;
            }
            // reset also runs when src is not the current source, forgetting the current one and
            // its buffered bytes.
            this.reset();
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
