/*
 * Full-screen canvas that paints a RichTextLayout and passes text-building calls on to it, so
 * callers assemble styled content through this one object. When the platform does not
 * double-buffer, paint draws into an off-screen image of screen size and then copies it to the
 * screen. When the microedition.platform property starts with the vendor prefix tested in the
 * constructor, a menu command is added while the layout's focus is inside an anchor and removed
 * otherwise. That check is repeated after each key and after clearText. Keys reach the layout as
 * game actions.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ViewCanvas extends Canvas {
    private RichTextLayout textView;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * True only when microedition.platform starts with the prefix tested in the constructor;
     * menuCommand exists only then.
     */
    private boolean nokia;
    /**
     * Whether menuCommand is currently added, so each add or remove happens only once per change
     * of anchor state.
     */
    private boolean softKeyShown;
    private Command menuCommand;

    public ViewCanvas() {
        this.textView = null;
        this.buffer = null;
        this.bufferGraphics = null;
        try {
            // Creates the off-screen buffer only when the platform does not double-buffer. A
            // creation failure is printed, and construction continues.
            if (!this.isDoubleBuffered()) {
                this.buffer = Image.createImage(this.getWidth(), this.getHeight());
                this.bufferGraphics = this.buffer.getGraphics();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.textView = new RichTextLayout();
        // Leaves a 2-pixel margin on the left and right.
        this.textView.setBounds(2, 0, this.getWidth() - 4, this.getHeight());
        this.softKeyShown = false;
        this.nokia = false;
        this.nokia = System.getProperty("microedition.platform").startsWith("Nokia");
        if (this.nokia) {
            this.menuCommand = new Command(Strings.get(1000), Command.SCREEN, 1);
        }
    }

    /**
     * Adds the menu command when the layout's focus enters an anchor and removes it when the focus
     * leaves. It does nothing on other platforms.
     */
    private void updateMenuCommand() {
        if (!this.nokia) {
            return;
        }
        if (this.textView == null) {
            return;
        }
        if (this.textView.isInAnchor()) {
            if (this.nokia && !this.softKeyShown) {
                this.addCommand(this.menuCommand);
                this.softKeyShown = true;
            }
        } else {
            if (this.nokia && this.softKeyShown) {
                this.removeCommand(this.menuCommand);
                this.softKeyShown = false;
            }
        }
    }

    public final void activateAnchor() {
        if (this.textView != null) {
            this.textView.activateAnchor();
        }
    }

    public final Command getMenuCommand() {
        return this.menuCommand;
    }

    protected final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.textView != null) {
            this.textView.handleKey(action);
        }
        this.repaint();
        // Runs after handleKey so that it sees the anchor state the key produced.
        this.updateMenuCommand();
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.textView != null) {
            this.textView.handleKeyRepeat(action);
        }
        this.repaint();
        this.updateMenuCommand();
    }

    protected final void paint(Graphics graphics) {
        if (this.textView == null) {
            return;
        }
        // Holds the canvas lock while drawing into the shared buffer.
        synchronized (this) {
            Graphics screenGraphics = graphics;
            if (!this.isDoubleBuffered()) {
                // Redirects drawing into the buffer; screenGraphics keeps the real target for the
                // final copy.
                graphics = this.bufferGraphics;
            }
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.textView.paint(graphics);
            if (!this.isDoubleBuffered()) {
                screenGraphics.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void clearText() {
        if (this.textView == null) {
            return;
        }
        // Clearing can leave the focus outside any anchor, so the menu command is checked again.
        this.textView.clear();
        this.updateMenuCommand();
    }

    public final void appendText(String text) {
        if (this.textView == null) {
            return;
        }
        this.textView.append(text);
    }

    public final void setAnchorText(String url) {
        if (this.textView == null) {
            return;
        }
        this.textView.setAnchorText(url);
    }

    /**
     * This and the following methods each forward a single formatting or structure call.
     */
    public final void startBold() {
        if (this.textView == null) {
            return;
        }
        this.textView.startBold();
    }

    public final void endBold() {
        if (this.textView == null) {
            return;
        }
        this.textView.endBold();
    }

    public final void startItalic() {
        if (this.textView == null) {
            return;
        }
        this.textView.startItalic();
    }

    public final void endItalic() {
        if (this.textView == null) {
            return;
        }
        this.textView.endItalic();
    }

    public final void startUnderline() {
        if (this.textView == null) {
            return;
        }
        this.textView.startUnderline();
    }

    public final void endUnderline() {
        if (this.textView == null) {
            return;
        }
        this.textView.endUnderline();
    }

    public final void startStrike() {
        if (this.textView == null) {
            return;
        }
        this.textView.startStrike();
    }

    public final void endStrike() {
        if (this.textView == null) {
            return;
        }
        this.textView.endStrike();
    }

    public final void insertBreak() {
        if (this.textView == null) {
            return;
        }
        this.textView.insertBreak();
    }

    public final void addNewline() {
        if (this.textView == null) {
            return;
        }
        this.textView.addNewline();
    }

    public final void closeAnchor() {
        if (this.textView == null) {
            return;
        }
        this.textView.closeAnchor();
    }

    public final void addSeparator() {
        if (this.textView == null) {
            return;
        }
        this.textView.addSeparator();
    }

    public final void setListener(LinkListener linkListener) {
        if (this.textView == null) {
            return;
        }
        this.textView.setListener(linkListener);
    }

    public final void beginList() {
        if (this.textView == null) {
            return;
        }
        this.textView.beginList();
    }

    public final void endList() {
        if (this.textView == null) {
            return;
        }
        this.textView.endList();
    }

    public final void beginQuote() {
        if (this.textView == null) {
            return;
        }
        this.textView.beginQuote();
    }

    public final void endQuote() {
        if (this.textView == null) {
            return;
        }
        this.textView.endQuote();
    }

    public final void setRunAlign(byte align) {
        if (this.textView == null) {
            return;
        }
        this.textView.setRunAlign(align);
    }

    public final void setRunMetrics(int indent, int spacing, int margin) {
        if (this.textView == null) {
            return;
        }
        this.textView.setRunMetrics(indent, spacing, margin);
    }

    public final void addFontChange(int font) {
        if (this.textView == null) {
            return;
        }
        this.textView.addFontChange(font);
    }

    public final void addColor(int color) {
        if (this.textView == null) {
            return;
        }
        this.textView.addColor(color);
    }

    public final void openAnchor(String target, int displayCode) {
        if (this.textView == null) {
            return;
        }
        this.textView.openAnchor(target, displayCode);
    }
}
