package unnamed;

/**
 * Tag carrying a line alignment and three integer settings.
 */
final class FontTag extends BaseBlock {
    private byte align;
    private int indentWidth;
    private int spacing;
    private int margin;

    public FontTag(int pos) {
        super(pos);
        this.align = 1;
        this.indentWidth = 0;
        this.spacing = 0;
        this.margin = 0;
    }

    /**
     * Kind code 5. A new tag starts with alignment 1 and the three integer settings at zero. The
     * setters store values without range checks.
     */
    public final byte getType() {
        return 5;
    }

    public final void setAlign(byte a) {
        this.align = a;
    }

    public final byte getAlign() {
        return this.align;
    }

    public final void setIndentWidth(int w) {
        this.indentWidth = w;
    }

    public final int getIndentWidth() {
        return this.indentWidth;
    }

    public final void setSpacing(int s) {
        this.spacing = s;
    }

    public final int getSpacing() {
        return this.spacing;
    }

    public final void setMargin(int m) {
        this.margin = m;
    }

    public final int getMargin() {
        return this.margin;
    }
}
