package unnamed;

/**
 * Starts a quotation (type 14): a tab stop whose column also becomes the left edge of the lines
 * after it, until the next run starts.
 */
final class QuoteStartCommand extends BaseBlock {
    public QuoteStartCommand(int pos) {
        super(pos);
    }

    public final byte getType() {
        return 14;
    }
}
