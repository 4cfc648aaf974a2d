package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Metrics and drawing for text set in the application's bitmap font, whose glyphs are drawn with
 * GlyphBitmap. No glyph art comes with these sources, so every character is a blank placeholder
 * glyph: it draws nothing but advances half the font height, which keeps measuring and wrapping
 * working.
 */
class BitmapFont {
    private int height;
    private GlyphBitmap blank = new GlyphBitmap();

    public final void setHeight(int height) {
        this.height = height;
        this.blank.bitWidth = height / 2;
        this.blank.bitHeight = this.getBaselinePosition();
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Distance from the top to the baseline; the lowest quarter of the height is left for
     * descenders.
     */
    public final int getBaselinePosition() {
        return this.height - this.height / 4;
    }

    public final int stringWidth(String text) {
        return this.substringWidth(text, 0, text.length());
    }

    public final int substringWidth(String text, int start, int len) {
        return len * this.blank.bitWidth;
    }

    /**
     * Draws len characters from start with their top at y, like Graphics.TOP | Graphics.LEFT.
     */
    public final void drawSubstring(Graphics g, int x, int y, String text, int start, int len) {
        int baseline = y + this.getBaselinePosition();
        for (int i = 0; i < len; i++) {
            this.blank.drawBitmap(g, x, baseline);
            x += this.blank.bitWidth;
        }
    }
}
