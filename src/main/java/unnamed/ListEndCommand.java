/*
 * A BaseBlock built from an index, whose getType reports type 11.
 */
package unnamed;

final class ListEndCommand extends BaseBlock {
    public ListEndCommand(int index) {
        super(index);
    }

    public final byte getType() {
        return 11;
    }
}
