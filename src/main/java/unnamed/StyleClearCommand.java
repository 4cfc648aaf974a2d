package unnamed;

/**
 * Clears style flags from its position on (type 4); the flags are those of StyleFlagCommand.
 */
final class StyleClearCommand extends BaseBlock {
    private byte flags;

    public StyleClearCommand(int pos, byte flags) {
        super(pos);
        this.flags = flags;
    }

    public final byte getType() {
        return 4;
    }

    public final byte getFlags() {
        return this.flags;
    }
}
