package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One-line search field of the search screen, typed with the phone's digit keys through a
 * MultiTapInput. While a key cycles, its character is pending: it stays the last character and is
 * replaced on every press. Every change of the text goes to the SearchListener.
 */
public final class SearchField {
    private DictionaryCanvas canvas;
    private SearchListener listener;
    private MultiTapInput input;
    private StringBuffer text;
    private boolean pending;
    private String[] setNames;
    private String setName;
    private Font font;
    private int x;
    private int y;
    private int width;
    private int height;

    public SearchField(DictionaryCanvas canvas) {
        this.canvas = canvas;
        this.input = new MultiTapInput(this);
        this.text = new StringBuffer();
        this.pending = false;
        this.font = Font.getDefaultFont();
    }

    public final void setListener(SearchListener listener) {
        this.listener = listener;
    }

    /**
     * keys null restores the built-in key set. The name of the current set is shown only when
     * there is more than one to switch between.
     */
    public final void setKeyMap(char[][][] keys, String[] names) {
        this.input.setKeyTable(keys);
        this.setNames = names;
        this.setName = null;
        if (canToggleMode()) {
            onTableChanged(0);
        }
    }

    public final int getLineHeight() {
        return this.font.getHeight();
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final String getText() {
        return this.text.toString();
    }

    public final void clear() {
        this.text.setLength(0);
        this.pending = false;
        // The next press starts a new character even on the key that was cycling.
        this.input.reset();
        changed();
    }

    /**
     * Replaces the text with a word looked up from a link.
     */
    public final void appendText(String word) {
        this.text.setLength(0);
        this.text.append(word);
        this.pending = false;
        this.input.reset();
        changed();
    }

    public final void finishInput() {
        this.input.commit();
    }

    /**
     * Digits go to the multi-tap input; any other key commits the pending character there first,
     * so the delete key then removes it.
     */
    public final void keyPressed(int keyCode) {
        this.input.onKey(keyCode);
        if (isDeleteKey(keyCode)) {
            deleteLast();
        }
    }

    /**
     * Holding the delete key keeps deleting.
     */
    public final void keyRepeated(int keyCode) {
        if (isDeleteKey(keyCode)) {
            deleteLast();
        }
    }

    /**
     * -8 is the clear key of Nokia and Sony Ericsson keypads (and MicroEmulator's backspace);
     * LEFT is there on every MIDP keypad, and the field has no cursor to move. Digits are left
     * out because phones may map 4 to LEFT too, and 4 must still type.
     */
    private boolean isDeleteKey(int keyCode) {
        return keyCode == -8 || ((keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9)
                && this.canvas.getGameAction(keyCode) == Canvas.LEFT);
    }

    private void deleteLast() {
        if (this.text.length() > 0) {
            this.text.setLength(this.text.length() - 1);
            this.pending = false;
            changed();
        }
    }

    public final boolean canToggleMode() {
        return this.input.hasMultipleSets();
    }

    /**
     * Switches to the next key set. The pending character is committed first, so a further press
     * of its key starts a character from the new set instead of replacing it.
     */
    public final void toggleMode() {
        this.input.commit();
        this.input.nextSet();
    }

    /**
     * MultiTapInput: a new character, or the next one of the cycling key in place of the pending
     * one.
     */
    public final void appendChar(char c) {
        if (this.pending) {
            this.text.setCharAt(this.text.length() - 1, c);
        } else {
            this.text.append(c);
        }
        this.pending = true;
        changed();
    }

    /**
     * MultiTapInput, also on its timer thread: the pending character becomes final. The text
     * stays the same, so only the field is painted again.
     */
    public final void commitPending() {
        this.pending = false;
        repaint();
    }

    /**
     * MultiTapInput: shows the name the catalog gives the key set now in use.
     */
    public final void onTableChanged(int index) {
        if (this.setNames != null && index < this.setNames.length) {
            this.setName = this.setNames[index];
        } else {
            this.setName = null;
        }
        repaint();
    }

    private void changed() {
        repaint();
        this.listener.textChanged();
    }

    private void repaint() {
        this.canvas.repaint(this.x, this.y, this.width, this.height);
    }

    /**
     * A framed box with the key set's name on the right and the text on the left. When the text
     * is too wide its start is cut off, so the end being typed stays in view. The pending
     * character is underlined, otherwise a cursor follows the text.
     */
    public final void paint(Graphics g) {
        String s = this.text.toString();
        int right = this.x + this.width - 3;
        int first = 0;
        g.setFont(this.font);
        g.setColor(0xffffff);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setColor(0x000000);
        g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
        if (this.setName != null) {
            g.setColor(0x808080);
            g.drawString(this.setName, right, this.y + 1, Graphics.TOP | Graphics.RIGHT);
            right -= this.font.stringWidth(this.setName) + 3;
        }
        while (first < s.length() && this.x + 3 + this.font.substringWidth(s, first, s.length() - first) > right) {
            first++;
        }
        int end = this.x + 3 + this.font.substringWidth(s, first, s.length() - first);
        g.setColor(0x000000);
        g.drawSubstring(s, first, s.length() - first, this.x + 3, this.y + 1, Graphics.TOP | Graphics.LEFT);
        if (this.pending && s.length() > first) {
            g.drawLine(end - this.font.charWidth(s.charAt(s.length() - 1)), this.y + this.height - 2, end - 1, this.y + this.height - 2);
        } else {
            g.drawLine(end, this.y + 2, end, this.y + this.height - 3);
        }
    }
}
