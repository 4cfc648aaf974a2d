package unnamed;

/**
 * Moves the text after it to the next tab stop (type 13).
 */
final class SeparatorCommand extends BaseBlock {
    public SeparatorCommand(int pos) {
        super(pos);
    }

    public final byte getType() {
        return 13;
    }
}
