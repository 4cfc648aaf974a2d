package unnamed;

/**
 * Carries the pixel width of the text the wrap loop placed in one pass.
 */
final class WidthHolder {
    public int width;

    public WidthHolder(int width) {
        this.width = width;
    }
}
