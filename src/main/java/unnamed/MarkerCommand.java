package unnamed;

/**
 * Changes the text colour (0xRRGGBB) from its position on (type 3).
 */
final class MarkerCommand extends BaseBlock {
    private int code;

    public MarkerCommand(int pos, int code) {
        super(pos);
        this.code = code;
    }

    public final byte getType() {
        return 3;
    }

    public final int getCode() {
        return this.code;
    }
}
