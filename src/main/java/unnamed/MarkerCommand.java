package unnamed;

/**
 * Changes the text colour (0xRRGGBB) from its position on (type 3).
 */
final class MarkerCommand extends BaseBlock {
    private int color;

    public MarkerCommand(int pos, int color) {
        super(pos);
        this.color = color;
    }

    public final byte getType() {
        return 3;
    }

    public final int getColor() {
        return this.color;
    }
}
