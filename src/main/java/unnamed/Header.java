package unnamed;

/**
 * The counts and sizes from a dictionary file's first resource that Dictionary.load needs to
 * number the resources after it and to size its entry buffers.
 */
public final class Header {
    int textBlockCount;
    int blockCount;
    int dataResourceCount;
    int typeCode;
    // Largest entry in bytes with its terminator, after key-table expansion.
    int maxEntrySize;
    int extraIndexCount;
}
