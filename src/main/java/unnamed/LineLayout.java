/*
 * Holds one laid-out line of a rich text: its text range from start to end, the style state in
 * force at start, its pixel size and position, and the tag index where scanning for this line
 * resumes. paintLine and paintLineMarked walk the tags whose positions fall inside the range,
 * drawing the text between consecutive tag positions as runs and applying each tag to a copy of
 * the stored state, so painting leaves the stored state as it was. Both put runs on a shared
 * baseline taken from height and maxDescent and handle alignment, bullet and tab tags;
 * paintLineMarked also fills a highlight behind runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a single line in the rich text layout, storing its bounds,
 * style state and horizontal alignment.
 */
final class LineLayout {
    /**
     * Start is inclusive and end exclusive, as substring(runStart, nextPos) in painting shows.
     */
    private int start;
    private int end;
    /**
     * Style in force at start; each paint copies it, so every paint of this line begins from the
     * same style.
     */
    private LayoutState state;
    private int height;
    /**
     * Largest descent passed to trackDescent; it is only ever raised here, never lowered.
     */
    private int maxDescent;
    private int indent;
    /**
     * Width available to the line; together with width it sets the offset of centred and
     * right-aligned lines.
     */
    private int lineWidth;
    private int width;
    public int x;
    public int y;
    /**
     * 2 centres the line, 3 moves it to the right edge, and any other value leaves it at the
     * indent.
     */
    private byte align;
    /**
     * Tag index where painting starts scanning, so tags that belong to earlier lines are not
     * visited again.
     */
    private int resumeIndex;

    public LineLayout(int lineWidth, int indent) {
        this.state = new LayoutState();
        this.start = 0;
        this.end = 0;
        this.indent = indent;
        this.lineWidth = lineWidth;
        this.width = 0;
        this.height = 0;
        this.x = 0;
        this.y = 0;
        this.align = 1;
        this.resumeIndex = 0;
    }

    public final void setStart(int pos) {
        this.start = pos;
        // Moves the stored state's position along with start, so state and range stay together.
        this.state.setPosition(this.start);
    }

    public final void setEnd(int pos) {
        this.end = pos;
    }

    public final void trackDescent(int value) {
        if (value > this.maxDescent) {
            this.maxDescent = value;
        }
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    public final void copyStateTo(LayoutState dest) {
        // The argument is the source: as in paintLine, copyTo copies the receiver into its
        // parameter, so dest's style goes into this line's state and the position is then reset to
        // start.
        dest.copyTo(this.state);
        this.state.setPosition(this.start);
    }

    public final LayoutState getState() {
        return this.state;
    }

    public final void setHeight(int h) {
        this.height = h;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setWidth(int w) {
        this.width = w;
    }

    public final int getWidth() {
        return this.width;
    }

    /**
     * True while the line holds no text, start being at or past end.
     */
    public final boolean isEmpty() {
        return this.start >= this.end;
    }

    public final void setAlign(byte a) {
        this.align = a;
    }

    public final void setResumeIndex(int idx) {
        this.resumeIndex = idx;
    }

    public final int getResumeIndex() {
        return this.resumeIndex;
    }

    /**
     * Each pass of the loop finds the next tag inside the range from nextTagIdx on, draws the text
     * from runStart up to that tag's position in the current style, then applies the tag so that
     * it affects the following run. A tag at or before runStart is applied at once, since no text
     * comes before it. Tags positioned before start are stepped over, and a tag at or past end
     * ends the scan with end as the run limit.
     */
    public final void paintLine(RichTextLayout layout, Graphics g, int ox, int oy, String text, Vector tags) {
        LayoutState run = new LayoutState();
        this.state.copyTo(run);
        Font font = null;
        int descent = 0;
        int fontHeight = 0;
        int runStart = this.start;
        int drawX = this.x + ox + this.indent;
        int drawY = this.y + oy;
        switch (this.align) {
            case 2:
                // Centre: half of the spare width. Example: lineWidth 100 and width 60 shift the
                // line by 20.
                drawX += (this.lineWidth - this.width) / 2;
                break;
            case 3:
                // Right: the whole spare width, 40 in the same example.
                drawX += this.lineWidth - this.width;
        }
        int nextTagIdx = this.resumeIndex;
        int tagCount = tags.size();
        BaseBlock tag = null;
        int nextPos = 0;
        boolean bitmap = false;
        BitmapFont bitmapFont = null;
        do {
            // A system Font, or a BitmapFont taken from the layout for standard sizes and created
            // anew for any other size.
            bitmap = run.usesBitmapFont();
            if (!bitmap) {
                font = run.getFont();
            } else {
                bitmapFont = run.isStandardSize() ?
                    layout.metricsFor(run.getFontSize()) :
                    RichTextLayout.createMetrics(run.getFontSize());
            }
            int color = run.getColor();
            // Without tags the whole line is drawn as one run up to end.
            if (tagCount != 0) {
                int p = this.end;
                tag = null;
                for (int i = nextTagIdx; i < tagCount; i++) {
                    tag = (BaseBlock) tags.elementAt(i);
                    if (tag.position >= this.start && tag.position < this.end) {
                        p = tag.position;
                        nextTagIdx = i + 1;
                        if (p <= runStart) {
                            run.apply(tag);
                        }
                        break;
                    }
                    if (tag.position >= this.end) {
                        tag = null;
                        break;
                    }
                }
                nextPos = p;
            } else {
                nextPos = this.end;
            }
            // Nothing is drawn when the tag sits at runStart, so tags at the same position produce
            // no empty runs.
            if (nextPos > runStart) {
                g.setColor(color);
                descent = 0;
                fontHeight = 0;
                if (!bitmap) {
                    fontHeight = font.getHeight();
                    descent = fontHeight - font.getBaselinePosition();
                } else {
                    fontHeight = bitmapFont.getHeight();
                    descent = fontHeight - bitmapFont.getBaselinePosition();
                }
                // Puts every run on a shared baseline at height - maxDescent. Example: line height
                // 20, maxDescent 5, font height 16 and font baseline 13 (descent 3) give a text top
                // of drawY + 2.
                int drawYAdj = drawY + this.height - fontHeight - (this.maxDescent - descent);
                // Raised runs move up and lowered runs move down by half the font height. Example:
                // font height 16 gives a shift of 8.
                if (run.isRaised()) {
                    drawYAdj -= fontHeight / 2;
                } else if (run.isLowered()) {
                    drawYAdj += fontHeight / 2;
                }
                if (!bitmap) {
                    g.setFont(font);
                    // Non-breaking spaces (U+00A0) are drawn as plain spaces, while the advance
                    // below is measured on the unchanged text.
                    String sub = text.substring(runStart, nextPos).replace('\u00a0', ' ');
                    g.drawString(sub, drawX, drawYAdj, Graphics.TOP | Graphics.LEFT);
                    drawX += font.substringWidth(text, runStart, nextPos - runStart);
                } else {
                    bitmapFont.drawSubstring(g, drawX, drawYAdj, text, runStart, nextPos - runStart);
                    drawX += bitmapFont.substringWidth(text, runStart, nextPos - runStart);
                }
                runStart = nextPos;
                if (tag != null) {
                    run.apply(tag);
                }
            }
            if (tag != null) {
                // Kind 9 draws a filled circle half the font height across, starting a quarter
                // font height right of drawX, and then advances a full font height. Example: font
                // height 16 gives an 8-pixel circle 4 pixels in and an advance of 16.
                if (tag.getType() == 9) {
                    g.setColor(color);
                    descent = 0;
                    fontHeight = 0;
                    if (!bitmap) {
                        fontHeight = font.getHeight();
                        descent = fontHeight - font.getBaselinePosition();
                    } else {
                        fontHeight = bitmapFont.getHeight();
                        descent = fontHeight - bitmapFont.getBaselinePosition();
                    }
                    int size = fontHeight / 2;
                    int yAdj = drawY + ((this.height - (this.maxDescent - descent)) - size) / 2;
                    g.fillArc(drawX + fontHeight / 4, yAdj, size, size, 0, 360);
                    drawX += fontHeight;
                } else if (tag.getType() == 13 || tag.getType() == 14) {
                    // Kinds 13 and 14 move drawX to the next multiple of tabStop counted from ox;
                    // a position already on a stop moves a full stop further. Example: tabStop 40
                    // and drawX - ox 55 give (95 / 40) * 40 = 80.
                    int tabWidth = drawX - ox + layout.tabStop;
                    int mult = tabWidth / layout.tabStop;
                    int snapped = mult * layout.tabStop;
                    drawX = snapped + ox;
                }
            }
        } while (nextPos < this.end);
    }

    // renders the line, highlighting text from the kind-7 tag at anchorIndex up to the next kind-8 tag
    public final void paintLineMarked(RichTextLayout layout, Graphics g, int ox, int oy, String text, Vector tags, int anchorIndex) {
        LayoutState run = new LayoutState();
        this.state.copyTo(run);
        Font font = null;
        int descent = 0;
        int fontHeight = 0;
        int runStart = this.start;
        int drawX = this.x + ox + this.indent;
        int drawY = this.y + oy;
        switch (this.align) {
            case 2:
                drawX += (this.lineWidth - this.width) / 2;
                break;
            case 3:
                drawX += this.lineWidth - this.width;
        }
        // Scanning starts at resumeIndex here too; anchorIndex is compared against this starting
        // index just below.
        int nextTagIdx = this.resumeIndex;
        int tagCount = tags.size();
        boolean highlight = false;
        // The line starts highlighted when the kind-7 tag at anchorIndex comes before this line's first
        // scanned tag.
        if (anchorIndex < nextTagIdx) {
            highlight = true;
        }
        // highlight state that takes effect from the next run on
        boolean highlightNext = highlight;
        int nextPos = 0;
        BaseBlock tag = null;
        boolean bitmap = false;
        BitmapFont bitmapFont = null;
        do {
            bitmap = run.usesBitmapFont();
            if (!bitmap) {
                font = run.getFont();
            } else {
                bitmapFont = run.isStandardSize() ?
                    layout.metricsFor(run.getFontSize()) :
                    RichTextLayout.createMetrics(run.getFontSize());
            }
            int color = run.getColor();
            if (tagCount != 0) {
                int p = this.end;
                tag = null;
                for (int i = nextTagIdx; i < tagCount; i++) {
                    tag = (BaseBlock) tags.elementAt(i);
                    if (tag.position >= this.start && tag.position < this.end) {
                        p = tag.position;
                        nextTagIdx = i + 1;
                        if (p <= runStart) {
                            run.apply(tag);
                        }
                        // A kind-7 tag turns the highlight on only when it is the anchor, while
                        // any kind-8 tag turns it off. The change goes into highlightNext and
                        // takes effect at the end of the pass, so the run before the tag keeps the
                        // old state.
                        if (tag.getType() == 7) {
                            if (i == anchorIndex) {
                                highlightNext = true;
                            }
                        } else if (tag.getType() == 8) {
                            highlightNext = false;
                        }
                        break;
                    }
                    if (tag.position >= this.end) {
                        tag = null;
                        break;
                    }
                }
                nextPos = p;
            } else {
                nextPos = this.end;
            }
            if (nextPos > runStart) {
                // The width is measured first because the highlight rectangle has to be filled
                // before the text is drawn over it.
                int spanWidth = 0;
                if (!bitmap) {
                    spanWidth = font.substringWidth(text, runStart, nextPos - runStart);
                } else {
                    spanWidth = bitmapFont.substringWidth(text, runStart, nextPos - runStart);
                }
                if (highlight) {
                    // Fixed highlight colour, filled across the run's width and the full line
                    // height.
                    g.setColor(0xFBF475);
                    g.fillRect(drawX, drawY, spanWidth, this.height);
                }
                g.setColor(color);
                descent = 0;
                fontHeight = 0;
                if (!bitmap) {
                    fontHeight = font.getHeight();
                    descent = fontHeight - font.getBaselinePosition();
                } else {
                    fontHeight = bitmapFont.getHeight();
                    descent = fontHeight - bitmapFont.getBaselinePosition();
                }
                int drawYAdj = drawY + this.height - fontHeight - (this.maxDescent - descent);
                if (run.isRaised()) {
                    // Here the raise or drop is two thirds of the font height. Example: font
                    // height 15 gives a shift of 10.
                    drawYAdj -= (fontHeight << 1) / 3;
                } else if (run.isLowered()) {
                    drawYAdj += (fontHeight << 1) / 3;
                }
                if (!bitmap) {
                    g.setFont(font);
                    String line = text.substring(runStart, nextPos);
                    line = line.replace('\u00a0', ' ');
                    g.drawString(line, drawX, drawYAdj, Graphics.TOP | Graphics.LEFT);
                } else {
                    bitmapFont.drawSubstring(g, drawX, drawYAdj, text, runStart, nextPos - runStart);
                }
                drawX += spanWidth;
                runStart = nextPos;
                if (tag != null) {
                    run.apply(tag);
                }
            }
            if (tag != null && tag.getType() == 9) {
                g.setColor(color);
                descent = 0;
                fontHeight = 0;
                if (!bitmap) {
                    fontHeight = font.getHeight();
                    descent = fontHeight - font.getBaselinePosition();
                } else {
                    fontHeight = bitmapFont.getHeight();
                    descent = fontHeight - bitmapFont.getBaselinePosition();
                }
                int size = fontHeight / 2;
                int yAdj = drawY + ((this.height - (this.maxDescent - descent)) - size) / 2;
                g.fillArc(drawX + fontHeight / 4, yAdj, size, size, 0, 360);
                drawX += fontHeight;
            } else if (tag != null && (tag.getType() == 13 || tag.getType() == 14)) {
                // Same tab-stop snapping as in paintLine.
                int tabWidth = drawX - ox + layout.tabStop;
                int mult = tabWidth / layout.tabStop;
                int snapped = mult * layout.tabStop;
                drawX = snapped + ox;
            }
            // The highlight change made by this pass's tag applies from the next run on.
            highlight = highlightNext;
        } while (nextPos < this.end);
    }
}
