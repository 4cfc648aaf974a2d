package unnamed;

/**
 * Common base of every formatting command RichTextLayout keeps: the text offset the command takes
 * effect at and the type code the layout switches on.
 */
abstract class BaseBlock {
    /**
     * Offset in the layout's text; the command vector is kept in the order of this value.
     */
    public int position;

    public BaseBlock(int position) {
        this.position = position;
    }

    public abstract byte getType();
}
