/*
 * Adds fixed-length string reads and unsigned big-endian integer reads to DataInputStream. Every
 * method reads through readFully, so a stream that ends too soon throws EOFException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * DataInputStream with helper methods for reading various types
 * including fixed-length ISO-8859-1 strings and unsigned values.
 */
public final class ResourceReader extends DataInputStream {
    public ResourceReader(InputStream is) {
        super(is);
    }

    /**
     * Reads exactly length bytes; trim removes padding zero bytes and spaces.
     */
    public final String readString(int length) throws IOException {
        byte[] tmp = new byte[length];
        this.readFully(tmp, 0, length);
        return new String(tmp, 0, length, "ISO-8859-1").trim();
    }

    /**
     * map.decode turns the bytes into text; if it throws anything, the same bytes are read as
     * ISO-8859-1 instead.
     */
    public final String readStringDecoded(int length, Dictionary map) throws IOException {
        byte[] tmp = new byte[length];
        this.readFully(tmp, 0, length);
        String out;
        try {
            out = map.decode(tmp).trim();
        } catch (Exception e) {
            out = new String(tmp, 0, length, "ISO-8859-1").trim();
        }
        return out;
    }

    public final long readUInt32() throws IOException {
        byte[] tmp = new byte[4];
        this.readFully(tmp, 0, 4);
        // Big-endian. The top byte is widened to long before the shift, so values of 2^31 and
        // above stay positive. Example: bytes FF 00 00 01 give 4278190081.
        long b3 = (long) (tmp[0] & 255) << 24;
        long b2 = (tmp[1] & 255) << 16;
        long b1 = (tmp[2] & 255) << 8;
        long b0 = tmp[3] & 255;
        return b3 + b2 + b1 + b0;
    }

    public final short readUByte() throws IOException {
        byte[] tmp = new byte[1];
        this.readFully(tmp, 0, 1);
        return (short) (tmp[0] & 255);
    }
}
