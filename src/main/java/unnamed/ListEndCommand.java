package unnamed;

/**
 * A BaseBlock with the fixed tag 11; it adds nothing else.
 */
final class Cell11 extends BaseBlock {
    public Cell11(int index) {
        super(index);
    }

    public final byte getTag() {
        return 11;
    }
}
