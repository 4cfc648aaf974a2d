package unnamed;

/**
 * Sets style flags from its position on (type 1): 1 bold, 2 italic, 8 raised, 16 lowered.
 */
final class StyleFlagCommand extends BaseBlock {
    private byte flags;

    public StyleFlagCommand(int pos, byte flags) {
        super(pos);
        this.flags = flags;
    }

    public final byte getType() {
        return 1;
    }

    public final byte getFlags() {
        return this.flags;
    }
}
