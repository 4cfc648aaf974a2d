package unnamed;

/**
 * Ends the anchor a LinkTag opened (type 8); it carries only its position.
 */
final class LinkEndTag extends BaseBlock {
    public LinkEndTag(int index) {
        super(index);
    }

    public final byte getType() {
        return 8;
    }
}
