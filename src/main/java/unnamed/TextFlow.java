/*
 * Holds a styled text as one growing string plus a list of marker elements keyed by character
 * position, lays that text out into LineSegment rows that fit a viewport, paints the visible rows,
 * and lets key input scroll the view or step a selection through spans. Builder calls (appendText,
 * the style begin/end pairs, block settings, spans, groups, quotes and other markers) append to
 * text and elements, and each of them clears dirty. paint calls layoutLines when dirty is false,
 * and layoutLines rebuilds lines and sets dirty again. handleAction and handleScroll only move
 * firstLine or the span selection, and most of those paths do nothing until a layout exists.
 * Because markers are stamped with the current text length, which only grows, elements stay in
 * non-decreasing position order, and the binary searches rely on that.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFlow {
    /**
     * Concatenation of every appendText call. It is null until the first append, and every element
     * position and line start or end indexes into it.
     */
    public String text;
    /**
     * Markers in non-decreasing position order, as each one is stamped with textLength when added.
     * findElementIndex and the forward and backward span scans depend on this order.
     */
    public Vector elements;

    /**
     * Mirrors text.length() and gives the position of each new marker.
     */
    private int textLength = 0;
    /**
     * Most recent style start or end, held back so that consecutive begin calls, or consecutive
     * end calls, merge into one element. Only appendText advances textLength, and it commits this
     * first, so a pending element always sits at the current textLength.
     */
    private Element pendingElement;
    /**
     * BlockStart built by setBlockAlign or setBlockIndents and not yet emitted. flushBlock inserts
     * it when the next content or marker arrives.
     */
    private BlockStart pendingBlock;
    /**
     * Laid-out rows from top to bottom. Each row's y is the running sum of the heights of the rows
     * before it.
     */
    private Vector lines;
    /**
     * True once lines matches elements. Builder methods set it false so that the next paint lays
     * out again, and the scroll and page methods return at once while it is false.
     */
    private boolean dirty;
    /**
     * True after flushBlock has emitted a BlockStart and until a line break closes that block.
     */
    private boolean blockOpen;
    /**
     * Index in lines of the top visible row. Every scroll, page and highlight move changes only
     * this index.
     */
    private int firstLine;
    private int viewX, viewY, viewWidth, viewHeight;
    private TextMeasurer smallMeasurer;
    private TextMeasurer plainMeasurer;
    private TextMeasurer largeMeasurer;
    public int tabWidth;
    /**
     * While building, it marks a span begun by addSpan and not yet ended. After layout it marks a
     * span selected by keyboard navigation.
     */
    public boolean spanOpen;
    private int spanStart;
    /**
     * Index in elements of the selected span's type-7 start element. paint passes it to the
     * highlighting overload and activateSpan reads it.
     */
    private int spanIndex;
    /**
     * First line of the highlighted span. The field on the next line holds its last line,
     * inclusive, and both are set by highlightSpan.
     */
    private int highlightFirst;
    private int highlightLast;
    /**
     * Text position that the next span search measures from. It moves to the selected span's
     * start, or to a visible edge when no span is found.
     */
    private int cursorPos;
    /**
     * Set to 1 by moveToNextSpan and to 0 by moveToPreviousSpan and by layout. It decides whether
     * a search restarts from cursorPos or from the selected span.
     */
    private byte navState;
    /**
     * groupOpen and quoteOpen stop a second begin or end marker from being added. flushBlock
     * clears both whenever it opens a new block.
     */
    private boolean groupOpen;
    private boolean quoteOpen;
    public TextListener listener;
    /**
     * Characters where a line may break. A non-breaking space is also treated as a break point
     * here.
     */
    private static final char[] WHITESPACE_CHARS = {' ', '\n', '\t', '\u00A0'};

    /**
     * View bounds start at zero until setBounds is called. Fonts and the tab width are measured
     * once, here, from the device's proportional face.
     */
    public TextFlow() {
        this.lines = new Vector();
        this.elements = new Vector();
        this.dirty = false;
        this.blockOpen = false;
        this.firstLine = 0;
        this.spanOpen = false;
        this.spanStart = 0;
        this.spanIndex = 0;
        this.highlightFirst = 0;
        this.highlightLast = 0;
        this.navState = 0;
        this.listener = null;
        this.text = null;
        this.pendingElement = null;
        this.groupOpen = false;
        this.quoteOpen = false;
        this.initMeasurers();
        this.initTabWidth();
    }

    private void initMeasurers() {
        // One shared measurer per standard size, each given the matching font height. measurerFor
        // hands these out during layout.
        this.smallMeasurer = new TextMeasurer();
        int metric = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        this.smallMeasurer.setFontHeight(metric);
        this.plainMeasurer = new TextMeasurer();
        metric = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
        this.plainMeasurer.setFontHeight(metric);
        this.largeMeasurer = new TextMeasurer();
        metric = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
        this.largeMeasurer.setFontHeight(metric);
    }

    private void initTabWidth() {
        this.tabWidth = 5;
        // The first assignment is overwritten. Tab stops fall at multiples of the pixel width of
        // four "M" characters in the medium font.
        this.tabWidth = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).stringWidth("MMMM");
    }

    // Font sizes: 0 medium, 8 small, 16 large
    public final TextMeasurer measurerFor(int style) {
        // Any other style value falls back to the medium measurer.
        switch(style) {
            case Font.SIZE_MEDIUM:
                return this.plainMeasurer;
            case Font.SIZE_SMALL:
                return this.smallMeasurer;
            case Font.SIZE_LARGE:
                return this.largeMeasurer;
            default:
                return this.plainMeasurer;
        }
    }

    public static TextMeasurer createMeasurer(int fontSize) {
        // Builds a fresh FontMeasurer on each call. Layout uses it for font sizes that have no
        // shared measurer.
        FontMeasurer meas = new FontMeasurer();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        meas.setFontHeight(font.getHeight());
        return meas;
    }

    public final void clear() {
        // Empties the content and the layout and returns the view to the top.
        this.textLength = 0;
        this.text = null;
        this.pendingElement = null;
        this.lines.removeAllElements();
        this.elements.removeAllElements();
        this.dirty = false;
        this.firstLine = 0;
        this.spanOpen = false;
    }

    public final void appendText(String txt) {
        // The pending style element and any needed BlockStart are committed before the text grows,
        // so they keep the position where this text begins.
        this.dirty = false;
        this.flushBlock();
        if (this.pendingElement != null) {
            this.elements.addElement(this.pendingElement);
            this.pendingElement = null;
        }

        if (this.text != null) {
            // Builds a new string from the old text plus the new text on each append.
            StringBuffer sbuf = new StringBuffer(this.text);
            sbuf.append(txt);
            this.text = new String(sbuf);
        } else {
            this.text = new String(txt);
        }
        this.textLength += txt.length();
    }

    private void openStyle(byte style) {
        // When the pending element is already a style start, its flags are merged in, so
        // beginStyle1 followed by beginStyle2 with no text in between yields one StyleStart with
        // flags 3. A pending element of any other type is committed first.
        this.dirty = false;
        this.flushBlock();
        if (this.pendingElement != null) {
            if (this.pendingElement.type() != 1) {
                this.elements.addElement(this.pendingElement);
            } else {
                StyleStart ss = (StyleStart)this.pendingElement;
                style |= ss.flags;
            }
        }

        this.pendingElement = new StyleStart(this.textLength, style);
    }

    private void closeStyle(byte style) {
        // This mirrors openStyle for end markers: consecutive ends at the same position merge
        // their flags into one StyleEnd, and a pending start is committed instead.
        this.dirty = false;
        this.flushBlock();
        if (this.pendingElement != null) {
            if (this.pendingElement.type() != 4) {
                this.elements.addElement(this.pendingElement);
            } else {
                StyleEnd se = (StyleEnd)this.pendingElement;
                style |= se.flags;
            }
        }

        this.pendingElement = new StyleEnd(this.textLength, style);
    }

    public final void beginStyle1() {
        this.openStyle((byte)1);
    }

    public final void endStyle1() {
        this.closeStyle((byte)1);
    }

    public final void beginStyle2() {
        this.openStyle((byte)2);
    }

    public final void endStyle2() {
        this.closeStyle((byte)2);
    }

    public final void beginStyle8() {
        // Merging with a pending start also clears flag 16, so flags 8 and 16 never share one
        // start marker. For example, pending flags 17 (16|1) become (8|17) & ~16 = 9.
        this.dirty = false;
        this.flushBlock();
        byte style = (byte)8;
        if (this.pendingElement != null) {
            if (this.pendingElement.type() != 1) {
                this.elements.addElement(this.pendingElement);
            } else {
                StyleStart ss = (StyleStart)this.pendingElement;
                style = (byte)(8 | ss.flags);
                style = (byte)(style & -17);
            }
        }

        this.pendingElement = new StyleStart(this.textLength, style);
    }

    public final void endStyle8() {
        this.closeStyle((byte)8);
    }

    public final void beginStyle16() {
        // This mirrors beginStyle8: flag 8 is cleared when merging, so a pending start with flags
        // 9 becomes (16|9) & ~8 = 17.
        this.dirty = false;
        this.flushBlock();
        byte style = (byte)16;
        if (this.pendingElement != null) {
            if (this.pendingElement.type() != 1) {
                this.elements.addElement(this.pendingElement);
            } else {
                StyleStart ss = (StyleStart)this.pendingElement;
                style = (byte)(16 | ss.flags);
                style = (byte)(style & -9);
            }
        }

        this.pendingElement = new StyleStart(this.textLength, style);
    }

    public final void endStyle16() {
        this.closeStyle((byte)16);
    }

    private void startBlock() {
        // The new block begins at the current text position, and its alignment and margins are set
        // by the caller.
        this.pendingBlock = new BlockStart(this.textLength);
    }

    private void flushBlock() {
        // While a block is open, further content joins it and no new BlockStart is added.
        if (this.blockOpen) {
            return;
        }
        this.dirty = false;
        if (this.pendingBlock == null) {
            // Content that arrives without a prior alignment or indent call still gets a fresh
            // BlockStart from startBlock.
            this.startBlock();
        }

        this.elements.addElement(this.pendingBlock);
        this.blockOpen = true;
        this.pendingBlock = null;
        this.groupOpen = false;
        // A new block starts with no group or quote open, so a later beginGroup or beginQuote adds
        // its marker again.
        this.quoteOpen = false;
    }

    public final void setBlockAlign(byte align) {
        // The first alignment or indent call after content closes the open block with a line break
        // and starts a pending block. Later calls before new content edit that same pending block.
        if (this.pendingBlock == null) {
            if (this.blockOpen) {
                LineBreak lb = new LineBreak(this.textLength);
                this.elements.addElement(lb);
                this.blockOpen = false;
            }

            this.startBlock();
        }

        this.pendingBlock.align = align;
    }

    public final void setBlockIndents(int left, int right, int firstLineOffset) {
        // Like setBlockAlign, this closes any open block and edits a single pending BlockStart,
        // which receives all three values.
        if (this.pendingBlock == null) {
            if (this.blockOpen) {
                LineBreak lb = new LineBreak(this.textLength);
                this.elements.addElement(lb);
                this.blockOpen = false;
            }

            this.startBlock();
        }

        this.pendingBlock.leftMargin = left;
        this.pendingBlock.rightMargin = right;
        this.pendingBlock.firstLineIndent = firstLineOffset;
    }

    public final void addLineBreak() {
        // flushBlock runs first, so even an empty paragraph gets a BlockStart before its break.
        // Clearing blockOpen makes the next content start a new block.
        this.dirty = false;
        this.flushBlock();
        LineBreak lb = new LineBreak(this.textLength);
        this.elements.addElement(lb);
        this.blockOpen = false;
    }

    private void resetLayout() {
        // With lines empty, the next layoutLines starts from position 0 instead of resuming.
        this.lines.removeAllElements();
        this.dirty = false;
        this.firstLine = 0;
    }

    private static boolean isWhitespace(char c) {
        // Linear scan over the four break characters.
        for(int i = 0; i < WHITESPACE_CHARS.length; ++i) {
            if (c == WHITESPACE_CHARS[i]) {
                return true;
            }
        }

        return false;
    }

    public final void setBounds(int x, int y, int width, int height) {
        // The view size changes wrapping and paging, so the whole layout is discarded.
        this.viewX = x;
        this.viewY = y;
        this.viewWidth = width;
        this.viewHeight = height;
        this.resetLayout();
    }

    // Breaks after the last whitespace that fits; a first word that is too wide is cut at the longest fitting prefix.
    private static int findBreakWithFont(String str, int maxWidth, Font font, BreakResult result) {
        // Returns how many characters of str to place on the line and writes their pixel width
        // into result when result is non-null. The caller treats 0 as "take one character".
        int len = str.length();
        int i = 0;
        int lastBreak = 0;
        int width = 0;
        if (result != null) {
            result.width = 0;
        }

        // Non-whitespace characters are skipped. At each whitespace character, or at the end, the
        // prefix up to and including that character is measured.
        while (true) {
            if (i < len && !isWhitespace(str.charAt(i))) {
                ++i;
            } else {
                if (i == len) {
                    width = font.stringWidth(str);
                } else {
                    width = font.substringWidth(str, 0, i + 1);
                }

                // Example: for "ab cd" where "ab " fits but "ab cd" does not, the first space sets
                // lastBreak to 3, the end of the string overflows, and 3 is returned.
                if (maxWidth < width) {
                    if (lastBreak == 0) {
                        // No whitespace break fitted, so the word is shortened one character at a
                        // time from its right end until a measured prefix fits.
                        do {
                            int testWidth = font.substringWidth(str, 0, --i + 1);
                            if (testWidth <= maxWidth) {
                                lastBreak = i;
                                if (result != null) {
                                    result.width = testWidth;
                                }

                                return lastBreak;
                            }
                        } while(i > 0);

                        // Nothing fits, not even the first character.
                        return 0;
                    }

                    return lastBreak;
                }

                // The whitespace character is counted in this line, so the next line does not
                // begin with it.
                if (i < len) {
                    ++i;
                }

                // Every prefix up to this break fits, so it becomes the fallback result if the
                // next word overflows.
                lastBreak = i;
                if (result != null) {
                    result.width = width;
                }

                if (i >= len) {
                    return lastBreak;
                }
            }
        }
    }

    private static int findBreakWithMeasurer(String str, int maxWidth, TextMeasurer meas, BreakResult result) {
        // Same algorithm as findBreakWithFont, with widths taken from a TextMeasurer instead of a
        // Font.
        int len = str.length();
        int i = 0;
        int lastBreak = 0;
        int width = 0;
        if (result != null) {
            result.width = 0;
        }

        while (true) {
            if (i < len && !isWhitespace(str.charAt(i))) {
                ++i;
            } else {
                if (i == len) {
                    width = meas.stringWidth(str);
                } else {
                    width = meas.substringWidth(str, 0, i + 1);
                }

                if (maxWidth < width) {
                    if (lastBreak == 0) {
                        do {
                            int testWidth = meas.substringWidth(str, 0, --i + 1);
                            if (testWidth <= maxWidth) {
                                lastBreak = i;
                                if (result != null) {
                                    result.width = testWidth;
                                }

                                return lastBreak;
                            }
                        } while(i > 0);

                        return 0;
                    }

                    return lastBreak;
                }

                if (i < len) {
                    ++i;
                }

                lastBreak = i;
                if (result != null) {
                    result.width = width;
                }

                if (i >= len) {
                    return lastBreak;
                }
            }
        }
    }

    // Breaks only at whitespace; returns 0 when not even the first word fits.
    private static int findFitWithFont(String str, int maxWidth, Font font, BreakResult result) {
        // Used when the line already holds content, so a word is never split here. Returns the
        // characters that fit up to and including the last whitespace that fits, and fills result
        // in the same way as findBreakWithFont.
        int len = str.length();
        int i = 0;
        int lastBreak = 0;
        int width = 0;
        if (result != null) {
            result.width = 0;
        }

        while (true) {
            if (i < len && !isWhitespace(str.charAt(i))) {
                ++i;
            } else {
                // At the end of the string the whole remainder either fits and len is returned, or
                // the last fitting break is returned.
                if (i == len) {
                    width = font.stringWidth(str);
                    if (result != null && width <= maxWidth) {
                        result.width = width;
                    }

                    if (width > maxWidth) {
                        return lastBreak;
                    }

                    return len;
                }

                width = font.substringWidth(str, 0, i + 1);
                if (maxWidth < width) {
                    if (lastBreak == 0) {
                        // In layoutLines a zero result leaves pos unchanged, so the current line
                        // is stored and the same text is tried again on a new line.
                        return 0;
                    }

                    return lastBreak;
                }

                // The whitespace is consumed with the word before it, and this becomes the last
                // break known to fit.
                lastBreak = ++i;
                if (result != null) {
                    result.width = width;
                }

                if (i >= len) {
                    return lastBreak;
                }
            }
        }
    }

    private static int findFitWithMeasurer(String str, int maxWidth, TextMeasurer meas, BreakResult result) {
        // Same algorithm as findFitWithFont, with widths taken from a TextMeasurer.
        int len = str.length();
        int i = 0;
        int lastBreak = 0;
        int width = 0;
        if (result != null) {
            result.width = 0;
        }

        while (true) {
            if (i < len && !isWhitespace(str.charAt(i))) {
                ++i;
            } else {
                if (i == len) {
                    width = meas.stringWidth(str);
                    if (result != null && width <= maxWidth) {
                        result.width = width;
                    }

                    if (width > maxWidth) {
                        return lastBreak;
                    }

                    return len;
                }

                width = meas.substringWidth(str, 0, i + 1);
                if (maxWidth < width) {
                    if (lastBreak == 0) {
                        return 0;
                    }

                    return lastBreak;
                }

                lastBreak = ++i;
                if (result != null) {
                    result.width = width;
                }

                if (i >= len) {
                    return lastBreak;
                }
            }
        }
    }

    public final void addColor(int color) {
        // Records a marker at the current position. Layout's default case hands it to
        // LayoutContext.apply when it is reached.
        this.dirty = false;
        this.flushBlock();
        ColorChange e = new ColorChange(this.textLength, color);
        this.elements.addElement(e);
    }

    public final void addReset() {
        // Position-only marker added at the current text length. Layout hands it to
        // LayoutContext.apply through its default case.
        this.dirty = false;
        this.flushBlock();
        ResetMarker e = new ResetMarker(this.textLength);
        this.elements.addElement(e);
    }

    public final void addIndent(int indentPx) {
        // Stores the pixel value in the marker. Layout passes it to LayoutContext.apply, because
        // type-specific handling exists only for types 5, 6, 9, 10, 13 and 14.
        this.dirty = false;
        this.flushBlock();
        IndentChange e = new IndentChange(this.textLength, indentPx);
        this.elements.addElement(e);
    }

    public final void addSpan(String datarefName, int color) {
        // Only one span is open during building, so a new span first ends the previous one.
        if (this.spanOpen) {
            this.endSpan();
        }

        this.dirty = false;
        this.flushBlock();
        TextRun e = new TextRun(this.textLength, datarefName, color);
        this.elements.addElement(e);
        this.spanOpen = true;
        // Kept so that endSpan can tell whether any text was appended inside the span.
        this.spanStart = this.textLength;
    }

    public final void endSpan() {
        // flushBlock runs before the spanOpen check, so this call opens a block even when no span
        // is open.
        this.dirty = false;
        this.flushBlock();
        if (!this.spanOpen) {
            return;
        }

        this.spanOpen = false;
        int i;
        if (this.textLength == this.spanStart) {
            // Empty span: drop its start marker instead of closing it
            for(i = this.elements.size() - 1; i >= 0; --i) {
                Element el = (Element)this.elements.elementAt(i);
                if (el.type() == 7) {
                    this.elements.removeElementAt(i);
                    break;
                }
            }

        } else {
            // A span with text gets an end marker at the current position. highlightSpan and
            // getSpanText locate it as the next type-8 element.
            this.spanStart = 0;
            SpanEnd se = new SpanEnd(this.textLength);
            this.elements.addElement(se);
        }
    }

    public final void addDivider() {
        // Records a position-only marker. Layout sends it to LayoutContext.apply unless its type
        // is one of the codes handled directly.
        this.dirty = false;
        this.flushBlock();
        Divider e = new Divider(this.textLength);
        this.elements.addElement(e);
    }

    public final void beginGroup() {
        // Ignored while a group is already open, so repeated calls add one start marker. The flag
        // is also cleared when a new block starts.
        this.dirty = false;
        this.flushBlock();
        if (this.groupOpen) {
            return;
        }

        GroupStart e = new GroupStart(this.textLength);
        this.elements.addElement(e);
        this.groupOpen = true;
    }

    public final void endGroup() {
        // Adds an end marker only when a start is open in the current block.
        this.dirty = false;
        this.flushBlock();
        if (!this.groupOpen) {
            return;
        }

        GroupEnd e = new GroupEnd(this.textLength);
        this.elements.addElement(e);
        this.groupOpen = false;
    }

    public final void beginQuote() {
        // Follows the same open-flag rule as beginGroup, using quoteOpen.
        this.dirty = false;
        this.flushBlock();
        if (this.quoteOpen) {
            return;
        }

        QuoteStart e = new QuoteStart(this.textLength);
        this.elements.addElement(e);
        this.quoteOpen = true;
    }

    public final void endQuote() {
        // Adds an end marker only when beginQuote opened a quote in the current block.
        this.dirty = false;
        this.flushBlock();
        if (!this.quoteOpen) {
            return;
        }

        QuoteEnd e = new QuoteEnd(this.textLength);
        this.elements.addElement(e);
        this.quoteOpen = false;
    }

    private void scrollUpLine() {
        // Moves up one row and stops at the top. It does nothing before layout.
        if (!this.dirty) {
            return;
        }

        if (this.firstLine <= 0) {
            return;
        }

        --this.firstLine;
    }

    private void scrollDownLine() {
        // Moves down one row only if the rows from firstLine onward reach at least viewHeight - 5
        // pixels. Example: with 20-pixel rows and viewHeight 100, the fifth row's bottom is 100 ≥
        // 95, so scrolling is allowed.
        if (!this.dirty) {
            return;
        }

        int lastLine = this.lines.size() - 1;
        if (this.firstLine > lastLine) {
            return;
        }

        LineSegment firstLs = (LineSegment)this.lines.elementAt(this.firstLine);
        int totalLines = this.lines.size();
        int idx = 0;
        int firstY = firstLs.y;
        boolean foundScroll = false;

        int newFirst;
        for(idx = this.firstLine; idx < totalLines; ++idx) {
            LineSegment ls = (LineSegment)this.lines.elementAt(idx);
            int lineBottom = ls.y + ls.height;
            newFirst = lineBottom - firstY;
            if (newFirst >= this.viewHeight - 5) {
                foundScroll = true;
                break;
            }
        }

        if (foundScroll) {
            ++this.firstLine;
        }

    }

    private void pageUp() {
        // Walks upward from firstLine and moves the top to each earlier row whose top is within
        // viewHeight - 5 pixels above the old top. If the walk reaches row 0 without passing that
        // distance, the view goes to the top.
        if (!this.dirty) {
            return;
        }

        if (this.firstLine < 0) {
            return;
        }

        LineSegment firstLs = (LineSegment)this.lines.elementAt(this.firstLine);
        int idx = 0;
        int firstY = firstLs.y;
        boolean foundTarget = false;
        int accumBottom = 0;

        for(idx = this.firstLine; idx >= 0; --idx) {
            LineSegment prevLs = (LineSegment)this.lines.elementAt(idx);
            int thisTop = prevLs.y;
            accumBottom = firstY - thisTop;
            if (accumBottom > this.viewHeight - 5) {
                foundTarget = true;
                break;
            }

            this.firstLine = idx;
        }

        if (!foundTarget) {
            this.firstLine = 0;
        }

    }

    private void pageDown() {
        // Moves the top down to the last row whose top is within viewHeight - 5 pixels of the
        // current top. Example: 20-pixel rows with viewHeight 100 give offsets 0 to 80, so
        // firstLine advances by 4.
        if (!this.dirty) {
            return;
        }

        int lastLine = this.lines.size() - 1;
        if (this.firstLine > lastLine) {
            return;
        }

        LineSegment firstLs = (LineSegment)this.lines.elementAt(this.firstLine);
        int totalLines = this.lines.size();
        int idx = 0;
        int firstY = firstLs.y;
        int newFirst = 0;

        for(idx = this.firstLine; idx < totalLines; ++idx) {
            LineSegment ls = (LineSegment)this.lines.elementAt(idx);
            int thisY = ls.y;
            newFirst = thisY - firstY;
            if (newFirst > this.viewHeight - 5) {
                break;
            }

            this.firstLine = idx;
        }

    }

    // Binary search for the first element at the given text position
    private int findElementIndex(int pos) {
        // An empty element list yields 0. An exact match returns the first element at pos, found
        // by walking back over equal positions. Otherwise the last probed index is returned, which
        // lies near pos: with positions 0, 5, 10 and pos 7, the result is index 1.
        if (this.elements.size() <= 0) {
            return 0;
        }

        int lo = 0;
        int hi = this.elements.size() - 1;
        Element el = null;
        int half;
        int mid;

        int result;
        do {
            half = (hi - lo) / 2;
            mid = lo + half;
            el = (Element)this.elements.elementAt(mid);
            // lo becomes mid rather than mid + 1. The loop still ends because half reaches 0 once
            // hi and lo are adjacent.
            if (el.position < pos) {
                lo = mid;
            } else {
                if (el.position <= pos) {
                    result = mid;

                    for(int i = mid; i >= 0; --i) {
                        el = (Element)this.elements.elementAt(i);
                        if (el.position != pos) {
                            break;
                        }

                        result = i;
                    }

                    return result;
                }

                hi = mid;
            }
        } while(half > 0);

        return mid;
    }

    // Binary search for the line containing the given text position
    private int findLineIndex(int pos) {
        // Returns the row whose start and end bracket pos. Once the range has narrowed to two
        // rows, hi is chosen unless it starts after pos. Example: rows starting at 0, 30 and 60
        // give pos 45 row 1.
        if (this.lines.size() <= 0) {
            return 0;
        }

        int lo = 0;
        int hi = this.lines.size() - 1;
        LineSegment ls = null;
        int half;
        int mid;

        do {
            if (hi - lo <= 1) {
                ls = (LineSegment)this.lines.elementAt(hi);
                if (ls.start > pos) {
                    return lo;
                }

                return hi;
            }

            half = (hi - lo + 1) / 2;
            mid = lo + half;
            ls = (LineSegment)this.lines.elementAt(mid);
            if (ls.start > pos) {
                hi = mid;
            } else {
                if (ls.end >= pos) {
                    return mid;
                }

                lo = mid;
            }
        } while(half > 0);

        return mid;
    }

    private void findSpanForward(int start) {
        // Looks for the first type-7 span start at or after element index start whose position is
        // after cursorPos and no later than the end of the last fully visible row. When no layout
        // exists, the limit is the last element's position. The result is stored in spanOpen,
        // spanStart and spanIndex.
        this.spanOpen = false;
        this.spanStart = 0;
        int size = this.elements.size();
        if (start >= size) {
            return;
        }

        if (start < 0) {
            start = 0;
        }

        Element el = (Element)this.elements.lastElement();
        int maxPos = el.position;
        int nl = this.lines.size();
        if (this.dirty && nl > 0) {
            LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
            int y0 = ls.y;

            // A row counts only while its bottom is within viewHeight of the top row's y.
            for(int i = this.firstLine; i < nl; ++i) {
                ls = (LineSegment)this.lines.elementAt(i);
                int bottom = ls.y + ls.height;
                int top = bottom - y0;
                if (top > this.viewHeight) {
                    break;
                }

                maxPos = ls.end;
            }
        }

        for(int i = start; i < size; ++i) {
            el = (Element)this.elements.elementAt(i);
            if (el.position > maxPos) {
                return;
            }

            if (el.type() == 7 && this.cursorPos < el.position) {
                this.spanOpen = true;
                this.spanStart = el.position;
                this.spanIndex = i;
                return;
            }
        }

    }

    private void findSpanBackward(int start) {
        // Mirrors findSpanForward going backward. It takes the nearest span start before cursorPos
        // and stops at the first element positioned before the top visible row. A start index of 0
        // returns immediately, so element 0 is never examined.
        this.spanOpen = false;
        this.spanStart = 0;
        int size = this.elements.size();
        if (start >= size) {
            return;
        }

        if (start <= 0) {
            return;
        }

        Element el = null;
        int minPos = 0;
        int nl = this.lines.size();
        if (this.dirty && nl > 0) {
            LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
            minPos = ls.start;
        }

        for(int i = start; i >= 0; --i) {
            el = (Element)this.elements.elementAt(i);
            if (el.position < minPos) {
                return;
            }

            if (el.type() == 7 && this.cursorPos > el.position) {
                this.spanOpen = true;
                this.spanStart = el.position;
                this.spanIndex = i;
                return;
            }
        }

    }

    private int visibleEndPosition() {
        // End position of the last row whose bottom fits within viewHeight below the top row. It
        // returns 0 when there is no layout.
        int nl = this.lines.size();
        int maxPos = 0;
        if (this.dirty && nl > 0) {
            LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
            int y0 = ls.y;

            for(int i = this.firstLine; i < nl; ++i) {
                ls = (LineSegment)this.lines.elementAt(i);
                int bottom = ls.y + ls.height;
                int top = bottom - y0;
                if (top > this.viewHeight) {
                    break;
                }

                maxPos = ls.end;
            }
        }

        return maxPos;
    }

    private int visibleStartPosition() {
        // Start position of the top visible row, or 0 before layout.
        int nl = this.lines.size();
        int minPos = 0;
        if (this.dirty && nl > 0) {
            LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
            minPos = ls.start;
        }

        return minPos;
    }

    // Marks the lines of the selected span and scrolls them into view
    private boolean highlightSpan() {
        // The span end is the position of the next type-8 element after spanIndex. If there is
        // none, the end equals the start and the span covers one line.
        if (!this.spanOpen) {
            return false;
        }

        int spanBegin = this.findLineIndex(this.spanStart);
        int spanEnd = this.spanStart;
        Element el = null;
        int size = this.elements.size();

        for(int i = this.spanIndex; i < size; ++i) {
            el = (Element)this.elements.elementAt(i);
            if (el.type() == 8) {
                spanEnd = el.position;
                break;
            }
        }

        int endLine = this.findLineIndex(spanEnd);
        if (endLine < spanBegin) {
            this.spanOpen = false;
            return false;
        }

        int nl = this.lines.size();
        int lastLine = nl - 1;
        LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
        int y0 = ls.y;

        for(int i = this.firstLine; i < nl; ++i) {
            ls = (LineSegment)this.lines.elementAt(i);
            // A span that ends exactly where a row begins does not take that row, unless this is
            // its only row.
            if (i == endLine && ls.start == spanEnd && endLine > spanBegin) {
                --endLine;
            }

            // The first row whose top is at least viewHeight below the top row is the limit for
            // scrolling. If no row reaches that, the limit stays at the last row.
            if (ls.y - y0 >= this.viewHeight) {
                lastLine = i;
                break;
            }
        }

        // A span ending below the view scrolls down by the overshoot but never past its first row.
        // A span ending above the view makes the view jump to its first row.
        if (endLine >= this.firstLine) {
            if (endLine > lastLine) {
                this.firstLine += endLine - lastLine;
                if (spanBegin < this.firstLine) {
                    this.firstLine = spanBegin;
                }
            }
        } else {
            this.firstLine = spanBegin;
        }

        this.highlightFirst = spanBegin;
        this.highlightLast = endLine;
        this.cursorPos = this.spanStart;
        return true;
    }

    public final void updateSpanText(String newText) {
        // Walks back from the newest element and retargets the last type-7 span start. A type-8
        // end met first stops the walk, so a span that is already closed keeps its target.
        if (this.elements.size() <= 0) {
            return;
        }

        Element el = null;
        boolean done = false;

        int i;
        for(i = this.elements.size() - 1; i >= 0; --i) {
            el = (Element)this.elements.elementAt(i);
            switch(el.type()) {
                case 7:
                    TextRun tr = (TextRun)el;
                    tr.setTarget(newText);
                    done = true;
                default:
                    break;
                case 8:
                    done = true;
            }

            if (done) {
                break;
            }
        }

    }

    private void layoutLines() {
        // Layout runs only when dirty is false, which means something changed since the last
        // layout.
        if (this.dirty) {
            return;
        }

        // Closing an open span and block adds the end and line-break markers that let the trailing
        // text be placed on lines.
        if (this.spanOpen) {
            this.endSpan();
        }

        if (this.blockOpen) {
            this.addLineBreak();
        }

        if (this.elements.size() <= 0) {
            // An empty element list still counts as laid out, which lets navigation methods run,
            // even though lines stays empty.
            this.dirty = true;
            return;
        } else {
            this.dirty = true;
            LayoutContext ctx = new LayoutContext();
            int left = 0;
            int right = 0;
            int firstLineOffset = 0;
            // Starting state for a fresh layout: alignment 1 and no margins or indent.
            // pendingLineBreak = 1 means the next new row is the first of a paragraph and gets
            // firstLineOffset.
            byte align = 1;
            int indent = 0;
            LineSegment ls = null;
            int maxWidth = this.viewWidth;
            int pos = 0;
            Element el = null;
            int numElements = this.elements.size();
            int spaceLeft = 0;
            int visualX = 0;
            byte pendingLineBreak = 1;
            int y = 0;
            BreakResult br = new BreakResult(0);
            TextMeasurer curMeas = null;
            // Continue from the last complete line of the previous layout
            if (this.lines.size() > 0) {
                // The old last row is dropped because it may have been cut short where the
                // previous content ended. Layout then restarts from the end of the row before it,
                // with that row's style and y.
                this.lines.removeElementAt(this.lines.size() - 1);
                if (this.lines.size() > 0) {
                    ls = (LineSegment)this.lines.lastElement();
                    pos = ls.end;
                    ls.style.applyTo(ctx);
                    ctx.position = pos;
                    y = ls.y + ls.height;
                    // That line stays complete in lines; the next one starts anew.
                    ls = null;
                }
            }

            // Each element ends a stretch of text. Text from pos up to the element's position is
            // placed first through processRemainder, and then the element itself takes effect.
            for(int elemIndex = 0; elemIndex < numElements; ++elemIndex) {
                el = (Element)this.elements.elementAt(elemIndex);
                // Elements before the resumed position were laid out already
                if (el.position < pos) {
                    continue;
                }

                boolean processRemainder = false;
                switch(el.type()) {
                    case 5:
                        // A new block loads its margins and alignment, clears the tab indent and
                        // resets the style context. The open row ends at the block's position.
                        left = ((BlockStart)el).leftMargin;
                        right = ((BlockStart)el).rightMargin;
                        firstLineOffset = ((BlockStart)el).firstLineIndent;
                        align = ((BlockStart)el).align;
                        indent = 0;
                        ctx.reset();
                        ctx.position = el.position;
                        if (ls != null) {
                            ls.end = el.position;
                            this.lines.addElement(ls);
                            ls = null;
                        }
                        break;
                    case 6:
                        // Type 6 ends the current row, or emits an empty row one font-height tall
                        // when no row is open. It also sets pendingLineBreak so the next row gets
                        // firstLineOffset.
                        if (pos < el.position) {
                            processRemainder = true;
                        } else {
                            if (ls != null) {
                                ls.end = el.position;
                            } else {
                                int baseLeft = left;
                                if (pendingLineBreak != 0) {
                                    baseLeft = left + firstLineOffset;
                                }

                                ls = new LineSegment(maxWidth, baseLeft, right);
                                Font curFont = ctx.font();
                                int h = curFont.getHeight();
                                ls.setDescent(h - curFont.getBaselinePosition());
                                ls.height = h;
                                ls.indent = indent;
                                ls.y = y;
                                y += ls.height;
                                ls.setStyle(ctx);
                                ls.setStart(el.position);
                                ls.end = el.position;
                                ls.align = align;
                                ls.width = 0;
                                ls.elementIndex = elemIndex;
                            }

                            this.lines.addElement(ls);
                            ls = null;
                            pendingLineBreak = 1;
                        }
                        break;
                    case 9:
                        // Type 9 takes horizontal room equal to the current font height. It goes
                        // on the open row if that fits, and otherwise it ends the row and starts a
                        // new one that already holds that width.
                        if (pos < el.position) {
                            processRemainder = true;
                        } else {
                            if (ls != null) {
                                spaceLeft = maxWidth - left - right;
                                if (pendingLineBreak != 0) {
                                    spaceLeft -= firstLineOffset;
                                }

                                Font curFont = ctx.font();
                                int lh = curFont.getHeight();
                                // When the row grows taller, y moves by the difference, because y
                                // was already advanced past this row when the row was created.
                                if (ls.height < lh) {
                                    y += lh - ls.height;
                                    ls.height = lh;
                                }

                                int frameAdv = ls.width + lh;
                                if (frameAdv > spaceLeft) {
                                    ls.end = el.position;
                                    this.lines.addElement(ls);
                                    ls = null;
                                } else {
                                    ls.width = frameAdv;
                                }
                            }

                            if (ls == null) {
                                visualX = left;
                                if (pendingLineBreak != 0) {
                                    visualX = left + firstLineOffset;
                                }

                                ls = new LineSegment(maxWidth, visualX, right);
                                Font curFont = ctx.font();
                                int h = curFont.getHeight();
                                ls.setDescent(h - curFont.getBaselinePosition());
                                ls.height = h;
                                ls.indent = indent;
                                ls.y = y;
                                y += ls.height;
                                ls.setStyle(ctx);
                                ls.setStart(el.position);
                                ls.end = el.position;
                                ls.align = align;
                                ls.width = h;
                                ls.elementIndex = elemIndex;
                            }
                        }
                        break;
                    case 10:
                        // Type 10 ends the open row without setting pendingLineBreak, so the next
                        // row does not get the first-line offset.
                        if (pos < el.position) {
                            processRemainder = true;
                        } else {
                            if (ls != null) {
                                ls.end = el.position;
                                this.lines.addElement(ls);
                                ls = null;
                            }
                        }
                        break;
                    case 13:
                    case 14:
                        // Types 13 and 14 advance to a tab stop. A tab at the start of a row
                        // creates the row with a width of one tab.
                        if (pos == el.position) {
                            if (ls != null) {
                                spaceLeft = maxWidth - left - right;
                                if (pendingLineBreak != 0) {
                                    spaceLeft -= firstLineOffset;
                                }

                                // Advance to the next tab stop
                                int tabPos = this.tabWidth;
                                // The next stop is strictly past the current width. With tabWidth
                                // 40, width 55 gives (95 / 40) * 40 = 80, and width 80 gives 120.
                                // A stop beyond the free space is capped to it.
                                int tabStop = (ls.width + tabWidth) / tabWidth;
                                tabPos = tabStop * tabWidth;
                                if (tabPos > spaceLeft) {
                                    tabPos = spaceLeft;
                                } else {
                                    // Type 14 also makes the stop an indent that reduces spaceLeft
                                    // for following rows until the next block resets it.
                                    if (el.type() == 14) {
                                        indent = tabPos;
                                    }
                                }

                                ls.width = tabPos;
                            } else {
                                visualX = left;
                                if (pendingLineBreak != 0) {
                                    visualX = left + firstLineOffset;
                                }

                                ls = new LineSegment(maxWidth, visualX, right);
                                Font curFont = ctx.font();
                                int h = curFont.getHeight();
                                ls.setDescent(h - curFont.getBaselinePosition());
                                ls.height = h;
                                ls.indent = indent;
                                ls.y = y;
                                y += ls.height;
                                ls.setStyle(ctx);
                                ls.setStart(el.position);
                                ls.end = el.position;
                                ls.align = align;
                                ls.width = this.tabWidth;
                                ls.elementIndex = elemIndex;
                                if (el.type() == 14) {
                                    indent = this.tabWidth;
                                }
                            }
                        } else {
                            processRemainder = true;
                        }
                        break;
                    default:
                        // Other markers at the current position change the style context and
                        // create no row.
                        if (pos == el.position) {
                            ctx.apply(el);
                            continue;
                        }

                        processRemainder = true;
                }

                if (processRemainder) {
                    // Lay out the text between the current position and this element
                    spaceLeft = maxWidth - left - right - indent;
                    if (pendingLineBreak != 0) {
                        spaceLeft -= firstLineOffset;
                    }

                    Font curFont = ctx.font();
                    int curHeight = 0;
                    // When the context supplies a measurer, standard sizes use the shared
                    // measurers and other sizes get a new one from createMeasurer. Otherwise the
                    // context font measures directly.
                    if (ctx.hasMeasurer()) {
                        curMeas = ctx.standardSize ? this.measurerFor(ctx.fontSize()) : createMeasurer(ctx.fontSize());
                        curHeight = curMeas.height;
                    } else {
                        curHeight = curFont.getHeight();
                    }

                    if (ls != null) {
                        // Text continues after whatever the open row already holds.
                        spaceLeft -= ls.width;
                        if (ls.height < curHeight) {
                            y += curHeight - ls.height;
                            ls.height = curHeight;
                        }
                    } else {
                        int lineStartX = left;
                        if (pendingLineBreak != 0) {
                            // The row created here is the first of the paragraph, so it uses
                            // firstLineOffset once and clears the flag.
                            lineStartX = left + firstLineOffset;
                            pendingLineBreak = 0;
                        }

                        ls = new LineSegment(maxWidth, lineStartX, right);
                        ls.elementIndex = elemIndex;
                        ls.height = curHeight;
                        ls.align = align;
                        ls.indent = indent;
                        ls.y = y;
                        y += ls.height;
                        ls.setStyle(ctx);
                        ls.setStart(pos);
                    }

                    int baseline;
                    if (ctx.hasMeasurer()) {
                        baseline = curMeas.baselinePosition();
                    } else {
                        baseline = curFont.getBaselinePosition();
                    }

                    ls.setDescent(curHeight - baseline);

                    do {
                        // Places successive slices of the same text run until pos reaches the
                        // element. Each pass fills the current row and, when text remains, stores
                        // it and opens the next row.
                        String sub = this.text.substring(pos, el.position);
                        br.width = 0;
                        int consumed = 0;
                        // A row that ls.isEmpty() reports as empty may split a word and always
                        // takes at least one character, so the loop cannot stall. A row with
                        // content takes only whole words.
                        if (ls.isEmpty()) {
                            if (!ctx.hasMeasurer()) {
                                consumed = findBreakWithFont(sub, spaceLeft, curFont, br);
                            } else {
                                consumed = findBreakWithMeasurer(sub, spaceLeft, curMeas, br);
                            }

                            // An empty line always takes at least one character
                            if (consumed == 0) {
                                consumed = 1;
                            }
                        } else {
                            if (!ctx.hasMeasurer()) {
                                consumed = findFitWithFont(sub, spaceLeft, curFont, br);
                            } else {
                                consumed = findFitWithMeasurer(sub, spaceLeft, curMeas, br);
                            }
                        }

                        // br.width is the width of the consumed part and adds to the row's width.
                        ls.width += br.width;
                        pos += consumed;
                        ls.end = pos;
                        if (pos == el.position) {
                            break;
                        }

                        // Text remains, so the row is full. The next row uses the full width
                        // without firstLineOffset and keeps the current height and style.
                        this.lines.addElement(ls);
                        spaceLeft = maxWidth - left - right - indent;
                        pendingLineBreak = 0;
                        ls = new LineSegment(maxWidth, left, right);
                        if (!ctx.hasMeasurer()) {
                            baseline = curFont.getBaselinePosition();
                        } else {
                            baseline = curMeas.baselinePosition();
                        }

                        ls.setDescent(curHeight - baseline);
                        ls.elementIndex = elemIndex;
                        ls.height = curHeight;
                        ls.indent = indent;
                        ls.y = y;
                        y += ls.height;
                        ls.setStyle(ctx);
                        ls.setStart(pos);
                        ls.align = align;
                    } while(pos <= el.position);

                    // The text now reaches the element's position, so the element is handled as in
                    // the earlier cases: type 6 ends the row and marks a new paragraph, and type
                    // 10 only ends the row.
                    if (el.type() == 6) {
                        if (ls != null) {
                            this.lines.addElement(ls);
                            ls = null;
                        }

                        pendingLineBreak = 1;
                    } else if (el.type() == 10) {
                        if (ls != null) {
                            this.lines.addElement(ls);
                            ls = null;
                        }
                    } else if (el.type() == 9) {
                        if (ls != null) {
                            // Type 9 needs free room equal to the current line height. Otherwise
                            // it moves to a new row that holds just that width.
                            if (spaceLeft - ls.width < curHeight) {
                                ls.end = el.position;
                                this.lines.addElement(ls);
                                ls = null;
                            } else {
                                ls.width += curHeight;
                            }
                        }

                        if (ls == null) {
                            ls = new LineSegment(maxWidth, left, right);
                            if (!ctx.hasMeasurer()) {
                                baseline = curFont.getBaselinePosition();
                            } else {
                                baseline = curMeas.baselinePosition();
                            }

                            ls.setDescent(curHeight - baseline);
                            ls.height = curHeight;
                            ls.indent = indent;
                            ls.y = y;
                            y += ls.height;
                            ls.setStyle(ctx);
                            ls.setStart(el.position);
                            ls.end = el.position;
                            ls.align = align;
                            ls.width = curHeight;
                            ls.elementIndex = elemIndex;
                        }
                    } else if (el.type() == 13 || el.type() == 14) {
                        // Same tab-stop rule as before, except that when the stop does not fit,
                        // the row is filled to spaceLeft and closed. No new row is opened for the
                        // tab in that case.
                        if (ls != null) {
                            int tabPos = this.tabWidth;
                            int tabStop = (ls.width + tabWidth) / tabWidth;
                            tabPos = tabStop * tabWidth;
                            if (tabPos > spaceLeft) {
                                ls.width = spaceLeft;
                                ls.end = el.position;
                                this.lines.addElement(ls);
                                ls = null;
                            } else {
                                ls.width = tabPos;
                                if (el.type() == 14) {
                                    indent = tabPos;
                                }
                            }
                        }
                    } else {
                        // Any other element changes the style for the text that follows it.
                        ctx.apply(el);
                    }
                }
            }

            // A new layout invalidates the old row indexes, so the span selection and cursor are
            // cleared.
            this.spanOpen = false;
            this.spanStart = 0;
            this.cursorPos = 0;
            this.navState = 0;
        }
    }

    public final void paint(Graphics g) {
        // Lays out first if anything changed since the last layout.
        if (!this.dirty) {
            this.layoutLines();
        }

        int nl = this.lines.size();
        if (nl <= 0) {
            return;
        }

        // Clears the whole view rectangle with one fixed color before drawing rows.
        g.setColor(16777215);
        g.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);
        LineSegment ls = (LineSegment)this.lines.elementAt(this.firstLine);
        int y0 = ls.y;
        // draw_y is the same for every row and subtracts the top row's y, so the layout origin
        // shifts to place firstLine 5 pixels below viewY.
        int draw_y = this.viewY + 5 - y0;
        int i;
        if (!this.spanOpen) {
            for(i = this.firstLine; i < nl; ++i) {
                ls = (LineSegment)this.lines.elementAt(i);
                // Rows whose top is viewHeight - 5 or more below the top row are not drawn.
                if (ls.y - y0 >= this.viewHeight - 5) {
                    break;
                }

                ls.paint(this, g, this.viewX, draw_y, this.text, this.elements);
            }
        } else {
            for(i = this.firstLine; i < nl; ++i) {
                ls = (LineSegment)this.lines.elementAt(i);
                if (ls.y - y0 >= this.viewHeight - 5) {
                    break;
                }

                // Rows inside the highlighted range are drawn through the overload that also
                // receives spanIndex.
                if (i >= this.highlightFirst && i <= this.highlightLast) {
                    ls.paint(this, g, this.viewX, draw_y, this.text, this.elements, this.spanIndex);
                } else {
                    ls.paint(this, g, this.viewX, draw_y, this.text, this.elements);
                }
            }
        }

    }

    private void moveToNextSpan() {
        // With a span selected, the search continues backward from the element before it, unless
        // the last move went the other way and the cursor lies before that span. Without a
        // selection, the search starts from the visible end, or from cursorPos when it lies above
        // the visible end after a previous backward step.
        if (this.spanOpen && (this.navState == 0 || this.cursorPos >= this.spanStart)) {
            if (this.spanIndex == 0) {
                this.spanOpen = false;
            } else {
                this.findSpanBackward(this.spanIndex - 1);
            }
        } else {
            int visibleEnd = this.visibleEndPosition();
            int startAt = visibleEnd;
            if (this.navState == 1 && this.cursorPos < visibleEnd) {
                startAt = this.cursorPos;
            }

            int startIdx = this.findElementIndex(startAt);
            this.findSpanBackward(startIdx);
        }

        this.navState = 1;
        if (!this.spanOpen) {
            // When no span is found, the cursor moves to the top of the view and the text scrolls
            // up one row.
            this.cursorPos = this.visibleStartPosition();
            this.scrollUpLine();
        } else {
            this.highlightSpan();
        }
    }

    private void moveToPreviousSpan() {
        // With a span selected, the search continues forward from the element after it. Without a
        // selection, it starts from the top visible row, or from cursorPos when it lies further
        // down after a previous forward step.
        int startAt;
        if (this.spanOpen) {
            startAt = this.spanIndex + 1;
            if (startAt >= this.elements.size()) {
                this.spanOpen = false;
            } else {
                this.findSpanForward(startAt);
            }
        } else {
            startAt = this.visibleStartPosition();
            if (this.navState == 0 && this.cursorPos > startAt) {
                startAt = this.cursorPos;
            }

            int startIdx = this.findElementIndex(startAt);
            this.findSpanForward(startIdx);
        }

        this.navState = 0;
        if (!this.spanOpen) {
            // When no span is found, the cursor moves to the visible end and the text scrolls down
            // one row.
            this.cursorPos = this.visibleEndPosition();
            this.scrollDownLine();
        } else {
            this.highlightSpan();
        }
    }

    public final void activateSpan() {
        // Needs both a listener and a selected element of type 7. The listener receives the span's
        // target, or else the span's text.
        if (this.listener == null) {
            return;
        }

        if (!this.spanOpen) {
            return;
        }

        Element el = (Element)this.elements.elementAt(this.spanIndex);
        if (el.type() != 7) {
            return;
        }

        TextRun tr = (TextRun)el;
        String datarefName = this.getSpanText(tr);
        this.listener.onActivate(datarefName);
    }

    public final void handleAction(int gameAction) {
        // UP steps to the span before the cursor and DOWN to the span after it. LEFT and RIGHT
        // page the view, and FIRE activates the selected span.
        switch(gameAction) {
            case Canvas.UP:
                this.moveToNextSpan();
                return;
            case Canvas.LEFT:
                this.pageUp();
                return;
            case Canvas.RIGHT:
                this.pageDown();
                return;
            case Canvas.DOWN:
                this.moveToPreviousSpan();
                return;
            case Canvas.FIRE:
                this.activateSpan();
                return;
            default:
                return;
        }
    }

    public final void handleScroll(int keyCode) {
        // Compares against the Canvas game-action constants UP and DOWN and scrolls one row either
        // way. Other values are ignored.
        switch(keyCode) {
            case Canvas.UP:
                this.scrollUpLine();
                return;
            case Canvas.DOWN:
                this.scrollDownLine();
                return;
            default:
        }
    }

    // Returns the span's own target, or else the text it covers
    private String getSpanText(TextRun tr) {
        String result = null;
        if (tr == null) {
            return null;
        } else {
            // A non-empty target is returned as a copy.
            if (tr.target.length() > 0) {
                result = new String(tr.target);
            } else {
                int start = tr.position;
                int idx = this.findElementIndex(start);

                int end;
                // Moves idx forward until the next element is type 8, or until it reaches the last
                // element.
                for(end = this.elements.size(); (idx + 1 < end) && ((Element)this.elements.elementAt(idx + 1)).type() != 8; ++idx) {
                    ;
                }

                // Without a type-8 end the substring is empty, because end stays equal to start.
                end = start;
                if (idx + 1 < this.elements.size()) {
                    Element el = (Element)this.elements.elementAt(idx + 1);
                    end = el.position;
                }

                result = this.text.substring(start, end);
            }

            return result;
        }
    }
}
