package unnamed;

/**
 * Index record of one block: its first visible key and that key's entry number in the block, so
 * search can pick the block without reading it.
 */
public final class Slot {
    final byte[] key;
    final int entry;

    Slot(byte[] key, int entry) {
        this.key = key;
        this.entry = entry;
    }
}
