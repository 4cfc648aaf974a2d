package unnamed;

/**
 * Tag without extra data.
 */
final class SpacerTag extends BaseBlock {
    public SpacerTag(int pos) {
        super(pos);
    }

    /**
     * Kind code 16; the tag carries only its position.
     */
    public final byte getType() {
        return 16;
    }
}
