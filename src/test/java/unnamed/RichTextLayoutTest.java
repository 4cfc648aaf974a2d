/*
 * Checks RichTextLayout's wrapping, indents, styles, anchors and scrolling by feeding text through
 * its append and markup calls, painting onto an image so the layout runs, then reading its private
 * lines, text and firstLine fields by reflection. Each test makes a fresh layout with setBounds
 * before painting. Paint must come before lines are read, since lines are built there. Pixel
 * counts on the painted image check drawing the line data cannot show, such as the bullet, red
 * text and the anchor highlight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** RichTextLayout driven the way ViewCanvas, HelpCanvas and InfoCanvas drive it. */
public class RichTextLayoutTest {
    /**
     * Plain proportional medium font that expected widths and heights are computed from; it can
     * only be fetched once the device is up.
     */
    private static Font medium;

    /** Fonts and images need MicroEmulator's device: the emulator is booted as for the other tests. */
    @BeforeClass
    public static void device() {
        Emulator.start();
        medium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Bounds start at the origin: width is the wrap width, and height bounds one page for the
     * paging keys.
     */
    private static RichTextLayout layout(int width, int height) {
        RichTextLayout t = new RichTextLayout();
        t.setBounds(0, 0, width, height);
        return t;
    }

    /** Paints (which lays out) onto a white image of the layout's size and returns it. */
    private static Image paint(RichTextLayout t) {
        // Size comes from the layout's own width and height fields, so the image always matches
        // what setBounds set.
        Image img = Image.createImage((Integer) Emulator.field(t, "width"), (Integer) Emulator.field(t, "height"));
        t.paint(img.getGraphics());
        return img;
    }

    /**
     * Reads straight from the private lines Vector, so it is valid only after a paint.
     */
    private static LineLayout line(RichTextLayout t, int i) {
        return (LineLayout) ((Vector) Emulator.field(t, "lines")).elementAt(i);
    }

    private static List<String> rows(RichTextLayout t) {
        List<String> rows = new ArrayList<String>();
        for (Object o : (Vector) Emulator.field(t, "lines")) {
            // A row is the slice of the layout's whole text between a line's start and end
            // offsets, so an empty row is a line with no characters.
            rows.add(((String) Emulator.field(t, "text")).substring(((LineLayout) o).getStart(), ((LineLayout) o).getEnd()));
        }
        return rows;
    }

    /** Counts pixels of the colour (or, for -1, not white) in a rectangle of the image. */
    private static int pixels(Image img, int x, int y, int w, int h, int rgb) {
        int[] argb = new int[w * h];
        // Fills w*h values row by row, using w as the scan length.
        img.getRGB(argb, 0, w, x, y, w, h);
        int n = 0;
        for (int p : argb) {
            // Alpha is masked off so only RGB is compared; 0xFFFFFFFF becomes 0xFFFFFF and counts
            // as white.
            p &= 0xFFFFFF;
            n += (rgb == -1 ? p != 0xFFFFFF : p == rgb) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void wrapsAtWhitespaceOrInsideALongWordAndBreaksLinesAndParagraphs() {
        // The wrap width fits exactly "aaa bbb " with its trailing space, so "ccc" has to start
        // the second row.
        int width = medium.stringWidth("aaa bbb ");
        RichTextLayout t = layout(width, 300);
        t.setRunAlign((byte) 1);
        t.append("aaa bbb ccc");
        t.insertBreak();
        // The second break leaves the empty third row between ccc and one.
        t.insertBreak();
        t.append("one");
        t.addNewline();
        t.append("Donaudampfschifffahrt");
        paint(t);
        List<String> rows = rows(t);
        assertEquals(Arrays.asList("aaa bbb ", "ccc", "", "one"), rows.subList(0, 4));
        String word = "";
        // Every row after "one" holds a non-empty piece of the long word that fits the width;
        // joined, the pieces must give back the word with no character lost.
        for (int i = 4; i < rows.size(); i++) {
            assertTrue(rows.get(i), line(t, i).getWidth() <= width && rows.get(i).length() > 0);
            word += rows.get(i);
        }
        // More than one piece shows the word was split inside rather than left to overflow.
        assertTrue(rows.size() > 5);
        assertEquals("Donaudampfschifffahrt", word);
    }

    @Test
    public void bulletsTabStopsAndQuotes() {
        RichTextLayout t = layout(200, 300);
        int h = medium.getHeight();
        t.append("ab");
        t.addSeparator();
        t.append("cd");
        t.insertBreak();
        t.beginList();
        t.append("item");
        t.endList();
        t.insertBreak();
        t.append("q");
        t.beginQuote();
        t.append("quoted words that go on past the right edge");
        t.endQuote();
        Image img = paint(t);
        assertEquals(t.tabStop + medium.stringWidth("cd"), line(t, 0).getWidth());
        assertEquals(Arrays.asList("abcd", "item"), rows(t).subList(0, 2));
        // The list item is indented by one font height, the room the bullet takes.
        assertEquals(h + medium.stringWidth("item"), line(t, 1).getWidth());
        // Looks for any non-white pixel in an h by h square at the item line's left edge, using
        // the same 5-pixel offset below y as the red-text check.
        assertTrue("bullet drawn", pixels(img, 0, 5 + line(t, 1).y, h, h, -1) > 0);
        assertTrue(rows(t).size() > 3);
        // Rows from the fourth on are wrapped quote text, and each must keep the tabStop indent.
        for (int i = 3; i < rows(t).size(); i++) {
            assertEquals(t.tabStop, line(t, i).x);
        }
        // An item after text stays on its line while it fits and opens the next line once not.
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int fit = medium.stringWidth("ab") + bold.stringWidth("cd") + bold.getHeight();
        // At width fit the bullet ends exactly at the right edge and stays on the line; one pixel
        // less opens a second, empty row for the item.
        for (int w : new int[] {200, fit, fit - 1}) {
            RichTextLayout u = layout(w, 300);
            u.append("ab");
            u.startBold();
            u.append("cd");
            u.beginList();
            paint(u);
            assertEquals(w == fit - 1 ? Arrays.asList("abcd", "") : Arrays.asList("abcd"), rows(u));
        }
        // So does a tab stop that ends exactly at the right edge.
        RichTextLayout v = layout((fit - bold.getHeight()) / t.tabStop * t.tabStop + t.tabStop, 300);
        v.append("ab");
        v.startBold();
        v.append("cd");
        // The width set above is the first tab stop past abcd's width: abcd 50 wide with tabStop
        // 30 gives 50 / 30 * 30 + 30 = 60. That stop ends exactly at the right edge and must not
        // wrap.
        v.addSeparator();
        paint(v);
        assertEquals(Arrays.asList("abcd"), rows(v));
    }

    @Test
    public void paintingAgainAfterMoreTextContinuesTheLayout() {
        RichTextLayout t = layout(200, 300);
        t.startBold();
        t.append("one");
        t.insertBreak();
        t.append("two");
        paint(t);
        // The next paint has to continue from the lines already made, not start the layout over.
        t.append("three");
        paint(t);
        assertEquals(Arrays.asList("one", "two", "three"), rows(t));
        assertEquals(line(t, 1).y + line(t, 1).getHeight(), line(t, 2).y);
    }

    @Test
    public void styleCallsReachTheLayoutState() {
        RichTextLayout t = layout(200, 300);
        t.append("plain");
        t.addNewline();
        t.startBold();
        t.startItalic();
        t.append("bold italic");
        t.addNewline();
        t.endBold();
        t.endItalic();
        t.startUnderline();
        t.append("raised");
        t.addNewline();
        t.startStrike();
        t.append("lowered");
        t.addNewline();
        t.endStrike();
        t.addColor(0xFF0000);
        t.addFontChange(Font.SIZE_LARGE);
        t.append("red large");
        t.addNewline();
        // The 0x100 bit selects the bitmap font; here the low bits are the standard small size.
        t.addFontChange(0x100 | Font.SIZE_SMALL);
        t.append("bitmap small");
        t.addNewline();
        t.addFontChange(0x100 | 30);
        t.append("bitmap 30");
        t.addNewline();
        t.addFontChange(30);
        t.append("device 30");
        Image img = paint(t);
        LayoutState[] s = new LayoutState[8];
        for (int i = 0; i < s.length; i++) {
            s[i] = line(t, i).getState();
        }
        assertEquals(Font.STYLE_PLAIN, s[0].getFont().getStyle());
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, s[1].getFont().getStyle());
        // Underline shows as raised and strike as lowered. Bold and italic ended before this run,
        // so its font is plain again.
        assertTrue(s[2].isRaised() && !s[2].isLowered() && s[2].getFont().isPlain());
        assertTrue(s[3].isLowered() && !s[3].isRaised());
        assertFalse(s[4].isLowered());
        assertEquals(0xFF0000, s[4].getColor());
        assertEquals(Font.SIZE_LARGE, s[4].getFont().getSize());
        assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_LARGE).getHeight(), line(t, 4).getHeight());
        assertTrue(pixels(img, 0, 5 + line(t, 4).y, 200, line(t, 4).getHeight(), 0xFF0000) > 0);
        // Bitmap glyphs are blank placeholders half the font height wide; another size is the bitmap
        // font's height in pixels, while the device font shows it at medium size.
        assertTrue(s[5].usesBitmapFont() && s[5].isStandardSize() && !s[4].usesBitmapFont());
        assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL).getHeight(), line(t, 5).getHeight());
        // Each glyph is half the line height wide; for a small line h high, the 12 characters of
        // bitmap small give h / 2 * 12.
        assertEquals(line(t, 5).getHeight() / 2 * "bitmap small".length(), line(t, 5).getWidth());
        assertTrue(s[6].usesBitmapFont() && !s[6].isStandardSize());
        assertEquals(30, line(t, 6).getHeight());
        // At height 30 each glyph is 15 wide, so the 9 characters of bitmap 30 give 135.
        assertEquals(15 * "bitmap 30".length(), line(t, 6).getWidth());
        assertTrue(!s[7].usesBitmapFont() && !s[7].isStandardSize());
        assertEquals(Font.SIZE_MEDIUM, s[7].getFont().getSize());
    }

    @Test
    public void upAndDownMoveBetweenAnchorsAndFireFollowsOne() {
        RichTextLayout t = layout(200, 300);
        final List<String> queries = new ArrayList<String>();
        t.setListener(new LinkListener() {
            public void submitQuery(String target) {
                queries.add(target);
            }
        });
        t.append("Apfel, see ");
        t.openAnchor("Birne", 0);
        t.append("pear");
        t.closeAnchor();
        t.append(" or ");
        // With an empty target, the anchor's own text becomes the query, as Quitte shows.
        t.openAnchor("", 0);
        t.append("Quitte");
        t.closeAnchor();
        t.append(" and ");
        t.openAnchor("", 0);
        // setAnchorText replaces the query, so the link showing plum submits Pflaume.
        t.setAnchorText("Pflaume");
        t.append("plum");
        t.closeAnchor();
        paint(t);
        // FIRE with no anchor selected submits nothing.
        t.handleKey(Canvas.FIRE);
        assertTrue(queries.isEmpty());
        // The first DOWN selects the first anchor; the repaint must show its highlight colour
        // somewhere.
        t.handleKey(Canvas.DOWN);
        assertTrue(t.isInAnchor());
        assertTrue("highlight", pixels(paint(t), 0, 0, 200, 300, 0xFBF475) > 0);
        t.handleKey(Canvas.FIRE);
        t.handleKey(Canvas.DOWN);
        t.handleKey(Canvas.FIRE);
        t.handleKey(Canvas.DOWN);
        t.handleKey(Canvas.FIRE);
        // Two UPs from Pflaume step back through Quitte to Birne, which the last FIRE submits
        // again.
        t.handleKey(Canvas.UP);
        t.handleKey(Canvas.UP);
        t.handleKey(Canvas.FIRE);
        assertEquals(Arrays.asList("Birne", "Quitte", "Pflaume", "Birne"), queries);
    }

    @Test
    public void pagesAndScrollsByLines() {
        RichTextLayout t = layout(200, 60);
        for (int i = 0; i < 30; i++) {
            t.append("row " + i);
            t.insertBreak();
        }
        paint(t);
        t.handleKey(Canvas.RIGHT);
        int page = (Integer) Emulator.field(t, "firstLine");
        assertTrue(page > 1 && line(t, page).y - line(t, 0).y <= 55);
        // DOWN after a page scrolls by exactly one line.
        t.handleKey(Canvas.DOWN);
        assertEquals(page + 1, Emulator.field(t, "firstLine"));
        t.handleKeyRepeat(Canvas.UP);
        // A held UP and then LEFT bring the view back to the first line.
        t.handleKey(Canvas.LEFT);
        assertEquals(0, Emulator.field(t, "firstLine"));
    }
}
