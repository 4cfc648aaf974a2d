package unnamed;

/**
 * Ends the current line at its position (type 10) without ending the paragraph.
 */
final class LineBreakCommand extends BaseBlock {
    public LineBreakCommand(int pos) {
        super(pos);
    }

    public final byte getType() {
        return 10;
    }
}
