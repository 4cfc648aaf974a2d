package unnamed;

/**
 * Changes the font from its position on (type 2): the low byte is the font size, bit 0x100 asks
 * for the bitmap font (see LayoutState.apply).
 */
final class IndentCommand extends BaseBlock {
    private int value;

    public IndentCommand(int pos, int value) {
        super(pos);
        this.value = value;
    }

    public final byte getType() {
        return 2;
    }

    public final int getValue() {
        return this.value;
    }
}
