package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The search screen's jobs by its keys: multi-tap entry, deleting, key sets, the list following
 * the text, and scrolling the list.
 */
public class SearchScreenTest {
    /** Opens dictionary index as a start does, passes the about screen and empties the field. */
    static DictionaryCanvas search(int index) {
        DictionaryCanvas canvas = Emulator.search(index);
        Emulator.command(canvas, "Löschen");
        return canvas;
    }

    /** Presses the keys with these key codes. */
    static void keys(DictionaryCanvas canvas, int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
        }
    }

    private static String text(DictionaryCanvas canvas) {
        return canvas.getSearchField().getText();
    }

    @Test
    public void multiTapCyclesCommitsAndDeletes() throws Exception {
        DictionaryCanvas canvas = search(0);
        int left = canvas.getKeyCode(Canvas.LEFT);
        keys(canvas, '2', '2');
        assertEquals("b", text(canvas));
        keys(canvas, '6');
        assertEquals("bm", text(canvas));
        keys(canvas, '6', '6');
        assertEquals("bo", text(canvas));
        Thread.sleep(2500);
        keys(canvas, '6');
        assertEquals("bom", text(canvas));
        // Delete removes the pending character, the clear key (-8) and a held delete the rest.
        keys(canvas, left);
        assertEquals("bo", text(canvas));
        keys(canvas, -8);
        assertEquals("b", text(canvas));
        canvas.keyRepeated(left);
        assertEquals("", text(canvas));
        keys(canvas, left);
        assertEquals("", text(canvas));
    }

    @Test
    public void poundSwitchesTheKeySetAndShowsItsName() throws Exception {
        DictionaryCanvas canvas = search(1);
        keys(canvas, '2', Canvas.KEY_POUND, '2');
        assertEquals("\u0430a", text(canvas));
        assertEquals("Lateinisch", Emulator.field(canvas.getSearchField(), "setName"));
    }

    @Test
    public void theListFollowsTheText() {
        DictionaryCanvas canvas = search(0);
        ListView list = canvas.getResultView();
        assertEquals("Abend", list.getSelectedText());
        // "ar" sorts after April, the last headword of its block: the next block's first.
        keys(canvas, '2', '7', '7', '7');
        assertEquals("Arbeit", list.getSelectedText());
        keys(canvas, '9', '9', '9', '9');
        assertEquals("Arzt", list.getSelectedText());
        Emulator.command(canvas, "Löschen");
        assertEquals("", text(canvas));
        assertEquals("Abend", list.getSelectedText());
        // A query that is no headword goes to the one it sorts before.
        keys(canvas, '2', '2', '3', '3', '2');
        assertEquals("Berg", list.getSelectedText());
    }

    @Test
    public void scrollingMovesTheRowsAndStopsAtBothEnds() {
        DictionaryCanvas canvas = search(0);
        ListView list = canvas.getResultView();
        List<String> words = new ArrayList<String>();
        Dictionary dictionary = Emulator.product();
        int[] position = {0, 0};
        dictionary.seekForward(position);
        do {
            words.add(dictionary.readEntry(position[0], position[1]));
        } while (dictionary.moveNext(position));
        int up = canvas.getKeyCode(Canvas.UP);
        int down = canvas.getKeyCode(Canvas.DOWN);
        keys(canvas, up);
        assertEquals(words.get(0), list.getSelectedText());
        int rows = (Integer) Emulator.field(list, "rowCount");
        for (int i = 1; i <= rows + 1; i++) {
            keys(canvas, down);
            assertEquals(words.get(i), list.getSelectedText());
        }
        assertEquals(words.get(2), rowText(list, 0));
        for (int i = rows; i >= 0; i--) {
            keys(canvas, up);
            assertEquals(words.get(i), list.getSelectedText());
        }
        assertEquals(words.get(0), rowText(list, 0));
        canvas.getSearchField().appendText(words.get(words.size() - 3));
        keys(canvas, down, down, down, down);
        assertEquals(words.get(words.size() - 1), list.getSelectedText());
        assertEquals(words.get(words.size() - rows), rowText(list, 0));
    }

    private static String rowText(ListView list, int row) {
        return ((ListModel) Emulator.field(list, "model")).getText(row);
    }
}
