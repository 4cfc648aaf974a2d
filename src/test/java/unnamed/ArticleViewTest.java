/*
 * Reaches the article view either by typing keypad digits on the search screen and pressing FIRE,
 * or by passing showArticle raw article bytes written with DictionaryBuilder.markup. The view lays
 * out its text only when painted, so paint draws it onto an off-screen image before any key is
 * pressed or its layout is compared. layout() uses reflection to turn the RichTextLayout's command
 * Vector into a string of class names and field values, so two views compare equal only if they
 * built the same command sequence. The static canvas holds the search screen from the last open()
 * for later checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The article view: opening the selected entry as the licence allows, the markup's layout, links
 * and the unregistered notice.
 */
public class ArticleViewTest {
    private static DictionaryCanvas canvas;

    /** Types digits into the search screen and opens the selected entry with FIRE. */
    private static ViewCanvas open(int... digits) {
        // The digit chars double as key codes, since the MIDP number-key codes equal the codes of
        // the characters '0' to '9'.
        canvas = SearchScreenTest.search(0);
        SearchScreenTest.keys(canvas, digits);
        SearchScreenTest.keys(canvas, canvas.getKeyCode(Canvas.FIRE));
        return Emulator.waitFor(ViewCanvas.class);
    }

    /** Lays the view out as painting it on screen does. */
    private static ViewCanvas paint(ViewCanvas view) {
        // A mutable image the size of the view, so painting lays the view out without a real
        // display.
        view.paint(Image.createImage(view.getWidth(), view.getHeight()).getGraphics());
        return view;
    }

    private static void press(ViewCanvas view, int action) {
        // Painting first makes sure the layout exists when the key is handled.
        paint(view).keyPressed(view.getKeyCode(action));
    }

    @Test
    public void theUnregisteredVersionOpensOnlyItsLettersAndShowsTheNoticeForTheRest() {
        assertFalse(Emulator.start().dictionary.isRegistered());
        assertTrue(Emulator.text(open('2', '7', '7', '7', '9', '9', '9', '9')).startsWith("Arzt"));
        String notice = Emulator.text(open('2', '2'));
        // The notice is string 2051, then the characters the unregistered version allows, then
        // string 2052.
        assertEquals(Strings.get(2051) + "A, a, \u0101, \u00e0, \u00e1, \u01ce, !, \u0410, \u0430, \u3041, \u3042"
                + Strings.get(2052), notice);
        // The view's commands go to the DataLoader.
        ((DataLoader) Emulator.field(Emulator.start(), "loader")).commandAction(
                (javax.microedition.lcdui.Command) Emulator.commands(Emulator.current()).get(0), Emulator.current());
        assertSame(canvas, Emulator.waitFor(DictionaryCanvas.class));
    }

    @Test
    public void eachMarkupCodeBecomesItsViewCall() {
        SearchScreenTest.search(0);
        String body = "^Ider^i^P^Uapple^u^Sx^s^Bb^b^N^LBirne|0|Birne^l^L|1|Obst^TObst|^l^ttab^[li^]^Qq^q"
                + "^A2|c^R8|0|4|r^F16|big^C255|blue";
        Emulator.start().showArticle(("Apfel" + DictionaryBuilder.markup(body)).getBytes(StandardCharsets.ISO_8859_1));
        ViewCanvas view = Emulator.waitFor(ViewCanvas.class);
        // Built by calling, in order, the method each code maps to: the headword comes bold and is
        // followed by a break, ^P gives a break and ^N a newline, an anchor with an empty key
        // followed by ^T becomes openAnchor("", 1) and then setAnchorText, and argument codes such
        // as ^R8|0|4| pass their "|"-ended numbers.
        ViewCanvas expected = new ViewCanvas();
        expected.startBold();
        expected.appendText("Apfel");
        expected.endBold();
        expected.insertBreak();
        expected.startItalic();
        expected.appendText("der");
        expected.endItalic();
        expected.insertBreak();
        expected.startUnderline();
        expected.appendText("apple");
        expected.endUnderline();
        expected.startStrike();
        expected.appendText("x");
        expected.endStrike();
        expected.startBold();
        expected.appendText("b");
        expected.endBold();
        expected.addNewline();
        expected.openAnchor("Birne", 0);
        expected.appendText("Birne");
        expected.closeAnchor();
        expected.openAnchor("", 1);
        expected.appendText("Obst");
        expected.setAnchorText("Obst");
        expected.closeAnchor();
        expected.addSeparator();
        expected.appendText("tab");
        expected.beginList();
        expected.appendText("li");
        expected.endList();
        expected.beginQuote();
        expected.appendText("q");
        expected.endQuote();
        expected.setRunAlign((byte) 2);
        expected.appendText("c");
        expected.setRunMetrics(8, 0, 4);
        expected.appendText("r");
        expected.addFontChange(16);
        expected.appendText("big");
        expected.addColor(255);
        expected.appendText("blue");
        // Both views are painted first, so each has been laid out before its commands are read.
        assertEquals(layout(paint(expected)), layout(paint(view)));
    }

    /** The view's text and its commands with every field. */
    private static String layout(ViewCanvas view) {
        RichTextLayout text = (RichTextLayout) Emulator.field(view, "textView");
        StringBuilder sb = new StringBuilder(Emulator.text(view));
        for (Object command : (Vector) Emulator.field(text, "commands")) {
            sb.append('\n').append(command.getClass().getSimpleName());
            // Walks up to Object, so fields a command inherits from its base classes are included
            // too.
            for (Class<?> c = command.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    // Needed because the command classes keep their fields private.
                    f.setAccessible(true);
                    try {
                        sb.append(' ').append(f.getName()).append('=').append(f.get(command));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void aLinkToAWordLooksItUpAndALinkToNoWordChangesNothing() throws Exception {
        // Apfel: "... siehe Birne, Obst"
        ViewCanvas view = open('2', '7', '3', '3', '3');
        assertTrue(Emulator.text(view).startsWith("Apfel"));
        // DOWN moves to the first link, Birne, and FIRE follows it.
        press(view, Canvas.DOWN);
        press(view, Canvas.FIRE);
        // The worker sets the text, then the list, then the article.
        Emulator.waitUntil(() -> Emulator.text(view).startsWith("Birne"));
        assertEquals("Birne", canvas.getSearchField().getText());
        assertEquals("Birne", canvas.getResultView().getSelectedText());
        // The view stays the current screen; following a link replaces its content in place.
        assertSame(view, Emulator.current());
        // A link followed while the last lookup is still running is looked up after it.
        LinkListener worker = (LinkListener) Emulator.field(Emulator.field(view, "textView"), "listener");
        // The wait inside the block shows that the Tee lookup has started before Obst is queued,
        // so Obst is submitted while an earlier lookup is still running and must be the one that
        // ends up shown.
        synchronized (view) {
            worker.submitQuery("Tee");
            Emulator.waitUntil(() -> "Tee".equals(canvas.getSearchField().getText()));
            worker.submitQuery("Obst");
        }
        Emulator.waitUntil(() -> Emulator.text(view).startsWith("Obst"));
        assertEquals("Obst", canvas.getSearchField().getText());
        assertEquals("Obst", canvas.getResultView().getSelectedText());

        // A link to Zzz, a key that isn't in the dictionary.
        String article = "Apfel" + DictionaryBuilder.markup("^Isiehe^i ^LZzz|0|Zzz^l");
        Emulator.start().showArticle(article.getBytes(StandardCharsets.ISO_8859_1));
        press(view, Canvas.DOWN);
        press(view, Canvas.FIRE);
        // Gives the worker time to act; the search text, the selection and the shown article
        // (headword and body text run together) must all be unchanged.
        Thread.sleep(500);
        assertEquals("Obst", canvas.getSearchField().getText());
        assertEquals("Obst", canvas.getResultView().getSelectedText());
        assertEquals("Apfelsiehe Zzz", Emulator.text(view));
    }
}
