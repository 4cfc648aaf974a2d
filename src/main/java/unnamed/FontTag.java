package unnamed;

/**
 * Tag carrying a style value and three integer settings.
 */
final class FontTag extends BaseBlock {
    private byte style;
    private int indentWidth;
    private int spacing;
    private int margin;

    public FontTag(int pos) {
        super(pos);
        this.style = 1;
        this.indentWidth = 0;
        this.spacing = 0;
        this.margin = 0;
    }

    /**
     * Kind code 5. A new tag starts with style 1 and the three integer settings at zero. The
     * setters store values without range checks.
     */
    public final byte getType() {
        return 5;
    }

    public final void setStyle(byte s) {
        this.style = s;
    }

    public final byte getStyle() {
        return this.style;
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
