package unnamed;

/**
 * Starts a list item (type 9): the layout puts a bullet one font height wide at its position.
 */
final class ListStartCommand extends BaseBlock {
    public ListStartCommand(int pos) {
        super(pos);
    }

    public final byte getType() {
        return 9;
    }
}
