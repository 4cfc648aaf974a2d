package unnamed;

/**
 * The dictionary the application opens: it picks the block for a query from the index resource's
 * slots, so search reads only the one block it bisects.
 */
public final class IndexedDictionary extends Dictionary {
    /**
     * Block i's first visible key, a fresh copy, since comparing edits it in place.
     */
    public final byte[] readBlock(int i) {
        byte[] key = this.getSlots()[i].key;
        byte[] copy = new byte[key.length];
        System.arraycopy(key, 0, copy, 0, key.length);
        return copy;
    }

    public final int readBlockLength(int i) {
        return this.getSlots()[i].entry;
    }
}
