package unnamed;

/**
 * A BaseBlock with the fixed tag 8; it adds nothing else.
 */
final class Cell8 extends BaseBlock {
    public Cell8(int index) {
        super(index);
    }

    public final byte getTag() {
        return 8;
    }
}
