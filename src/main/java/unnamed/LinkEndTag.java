/*
 * A BaseBlock built from an index, whose getType reports type 8.
 */
package unnamed;

final class LinkEndTag extends BaseBlock {
    public LinkEndTag(int index) {
        super(index);
    }

    public final byte getType() {
        return 8;
    }
}
