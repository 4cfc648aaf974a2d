package unnamed;

/**
 * Tag without extra data.
 */
final class ParagraphTag extends BaseBlock {
    public ParagraphTag(int pos) {
        super(pos);
    }

    /**
     * Kind code 6; the tag carries only its position.
     */
    public final byte getType() {
        return 6;
    }
}
