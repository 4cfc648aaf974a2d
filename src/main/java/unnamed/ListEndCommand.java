package unnamed;

/**
 * Ends a list that ListStartCommand began (type 11); it carries only its position and changes
 * no style.
 */
final class ListEndCommand extends BaseBlock {
    public ListEndCommand(int index) {
        super(index);
    }

    public final byte getType() {
        return 11;
    }
}
