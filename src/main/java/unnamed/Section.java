package unnamed;

/**
 * Where one initial letter of the dictionary starts: the block and entry of its first visible
 * headword. The letter itself is the element with the same number in Dictionary.getKeyList().
 */
public final class Section {
    final int block;
    final int entry;

    Section(int block, int entry) {
        this.block = block;
        this.entry = entry;
    }
}
