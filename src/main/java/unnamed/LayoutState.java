package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The text style in force at one text position: style flags (1 bold, 2 italic, 8 raised,
 * 16 lowered), colour, font size and whether the bitmap font draws the text. RichTextLayout keeps
 * one while it lays out, each LineLayout keeps a copy for the start of its line, and painting
 * replays the commands of the line on a further copy.
 */
final class LayoutState {
    private int position;
    private int flags;
    private int color;
    private int fontSize;
    private boolean bitmapFont;

    public LayoutState() {
        this.reset();
    }

    /**
     * Plain black text in the medium device font, the style every run starts with.
     */
    public final void reset() {
        this.flags = 0;
        this.color = 0x000000;
        this.fontSize = Font.SIZE_MEDIUM;
        this.bitmapFont = false;
    }

    public final void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Takes over the effect of a style command (types 1 to 4); every other command changes no
     * style and is ignored here.
     */
    public final void apply(BaseBlock block) {
        switch (block.getType()) {
            case 1: {
                int set = ((StyleFlagCommand) block).getFlags();
                // Raised and lowered exclude each other, as startUnderline and startStrike keep them.
                if ((set & (8 | 16)) != 0) {
                    this.flags &= ~(8 | 16);
                }
                this.flags |= set;
                break;
            }
            case 2: {
                int value = ((IndentCommand) block).getValue();
                this.fontSize = value & 0xFF;
                this.bitmapFont = (value & 0x100) != 0;
                break;
            }
            case 3:
                this.color = ((MarkerCommand) block).getColor();
                break;
            case 4:
                this.flags &= ~((StyleClearCommand) block).getFlags();
                break;
        }
    }

    /**
     * Copies this state into dest.
     */
    public final void copyTo(LayoutState dest) {
        dest.position = this.position;
        dest.flags = this.flags;
        dest.color = this.color;
        dest.fontSize = this.fontSize;
        dest.bitmapFont = this.bitmapFont;
    }

    /**
     * The proportional device font in the current style. Flags 1 and 2 are the values of
     * Font.STYLE_BOLD and STYLE_ITALIC. Font.getFont takes only the three Font.SIZE_* values, so
     * any other size is shown at medium size.
     */
    public final Font getFont() {
        int size = this.isStandardSize() ? this.fontSize : Font.SIZE_MEDIUM;
        return Font.getFont(Font.FACE_PROPORTIONAL, this.flags & (Font.STYLE_BOLD | Font.STYLE_ITALIC), size);
    }

    public final int getColor() {
        return this.color;
    }

    public final boolean usesBitmapFont() {
        return this.bitmapFont;
    }

    public final int getFontSize() {
        return this.fontSize;
    }

    /**
     * True for the three Font.SIZE_* values, whose bitmap metrics RichTextLayout caches.
     */
    public final boolean isStandardSize() {
        return this.fontSize == Font.SIZE_SMALL || this.fontSize == Font.SIZE_MEDIUM
            || this.fontSize == Font.SIZE_LARGE;
    }

    public final boolean isRaised() {
        return (this.flags & 8) != 0;
    }

    public final boolean isLowered() {
        return (this.flags & 16) != 0;
    }
}
