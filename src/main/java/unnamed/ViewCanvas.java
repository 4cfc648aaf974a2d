package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Article view wrapping a RichTextLayout. Most public methods forward one call to it and do
 * nothing when the layout is null.
 */
public final class ViewCanvas extends Canvas {
    private RichTextLayout textView;
    private Image buffer;
    private Graphics bufferGraphics;
    private boolean nokia;
    private boolean softKeyShown;
    private Command menuCommand;

    public ViewCanvas() {
        ViewCanvas viewCanvas;
        this.textView = null;
        this.buffer = null;
        this.bufferGraphics = null;
        try {
            // An offscreen buffer is used only when the platform does not double buffer; paint
            // fills it and copies it in one draw.
            if (!((Canvas)this).isDoubleBuffered()) {
                viewCanvas = this;
                viewCanvas.buffer = Image.createImage(((Displayable)viewCanvas).getWidth(), ((Displayable)viewCanvas).getHeight());
                viewCanvas.bufferGraphics = viewCanvas.buffer.getGraphics();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.textView = new RichTextLayout();
        // 2 pixel margin on each side: a 176 pixel wide screen gives a 172 pixel layout starting
        // at x 2.
        this.textView.setBounds(2, 0, ((Displayable)this).getWidth() - 4, ((Displayable)this).getHeight());
        this.softKeyShown = false;
        this.nokia = false;
        // On Nokia platforms, a SCREEN-type menu command is offered only while the layout reports
        // an anchor.
        this.nokia = System.getProperty("microedition.platform").startsWith("Nokia");
        if (this.nokia) {
            this.menuCommand = new Command(Strings.get(1000), 1, 1);
        }
    }

    /**
     * Adds or removes the menu command to follow isInAnchor(). softKeyShown pairs the calls so the
     * command is never added or removed twice.
     */
    private void updateMenuCommand() {
        if (!this.nokia) {
            return;
        }
        if (this.textView == null) {
            return;
        }
        if (this.textView.isInAnchor()) {
            ViewCanvas viewCanvas;
            viewCanvas = this;
            if (viewCanvas.nokia && !viewCanvas.softKeyShown) {
                ((Displayable)viewCanvas).addCommand(viewCanvas.menuCommand);
                viewCanvas.softKeyShown = true;
            }
        } else {
            ViewCanvas viewCanvas;
            viewCanvas = this;
            if (viewCanvas.nokia && viewCanvas.softKeyShown) {
                ((Displayable)viewCanvas).removeCommand(viewCanvas.menuCommand);
                viewCanvas.softKeyShown = false;
            }
        }
    }

    public final void scrollTop() {
        if (this.textView != null) {
            // Only calls activateAnchor on the layout.
            this.textView.activateAnchor();
        }
    }

    public final Command getMenuCommand() {
        return this.menuCommand;
    }

    protected final void keyPressed(int n) {
        int n2 = ((Canvas)this).getGameAction(n);
        if (this.textView != null) {
            this.textView.handleKey(n2);
        }
        ((Canvas)this).repaint();
        // Refreshed after every key, since a key can move onto or off an anchor.
        this.updateMenuCommand();
    }

    protected final void keyReleased(int n) {
    }

    protected final void keyRepeated(int n) {
        int n2 = ((Canvas)this).getGameAction(n);
        if (this.textView != null) {
            this.textView.handleKeyRepeat(n2);
        }
        ((Canvas)this).repaint();
        this.updateMenuCommand();
    }

    protected final void paint(Graphics graphics) {
        if (this.textView == null) {
            return;
        }
        // The lock keeps paints from overlapping while they share one offscreen buffer.
        synchronized (this) {
            Graphics graphics2 = graphics;
            if (!((Canvas)this).isDoubleBuffered()) {
                graphics = this.bufferGraphics;
            }
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
            this.textView.paint(graphics);
            if (!((Canvas)this).isDoubleBuffered()) {
                // Anchor 20 is TOP|LEFT.
                graphics2.drawImage(this.buffer, 0, 0, 20);
            }
        }
    }

    public final void clearText() {
        if (this.textView == null) {
            return;
        }
        this.textView.clear();
        // Clearing can change isInAnchor(), so the menu state is resynced.
        this.updateMenuCommand();
    }

    public final void appendText(String string) {
        if (this.textView == null) {
            return;
        }
        this.textView.append(string);
    }

    public final void setText(String string) {
        if (this.textView == null) {
            return;
        }
        this.textView.setAnchorText(string);
    }

    /**
     * This and the following methods each forward a single formatting or structure call. Here it
     * is startBold; moveUp ends bold, and select inserts a line break.
     */
    public final void backspace() {
        if (this.textView == null) {
            return;
        }
        this.textView.startBold();
    }

    public final void moveUp() {
        if (this.textView == null) {
            return;
        }
        this.textView.endBold();
    }

    public final void moveDown() {
        if (this.textView == null) {
            return;
        }
        this.textView.startItalic();
    }

    public final void moveLeft() {
        if (this.textView == null) {
            return;
        }
        this.textView.endItalic();
    }

    public final void moveRight() {
        if (this.textView == null) {
            return;
        }
        this.textView.startUnderline();
    }

    public final void pageUp() {
        if (this.textView == null) {
            return;
        }
        this.textView.endUnderline();
    }

    public final void pageDown() {
        if (this.textView == null) {
            return;
        }
        this.textView.startStrike();
    }

    public final void home() {
        if (this.textView == null) {
            return;
        }
        this.textView.endStrike();
    }

    public final void select() {
        if (this.textView == null) {
            return;
        }
        this.textView.insertBreak();
    }

    public final void clearSelection() {
        if (this.textView == null) {
            return;
        }
        this.textView.addNewline();
    }

    public final void undo() {
        if (this.textView == null) {
            return;
        }
        this.textView.closeAnchor();
    }

    public final void redo() {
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

    public final void deleteSelection() {
        if (this.textView == null) {
            return;
        }
        this.textView.beginList();
    }

    public final void copySelection() {
        if (this.textView == null) {
            return;
        }
        this.textView.endList();
    }

    public final void pasteText() {
        if (this.textView == null) {
            return;
        }
        this.textView.beginQuote();
    }

    public final void selectAll() {
        if (this.textView == null) {
            return;
        }
        this.textView.endQuote();
    }

    public final void setAlignment(byte by) {
        if (this.textView == null) {
            return;
        }
        this.textView.addRunFlag(by);
    }

    public final void setRange(int n, int n2, int n3) {
        if (this.textView == null) {
            return;
        }
        this.textView.setRunMetrics(n, n2, n3);
    }

    public final void setIndex(int n) {
        if (this.textView == null) {
            return;
        }
        this.textView.addIndent(n);
    }

    public final void setCursor(int n) {
        if (this.textView == null) {
            return;
        }
        this.textView.addMarker(n);
    }

    public final void insertText(String string, int n) {
        if (this.textView == null) {
            return;
        }
        this.textView.openAnchor(string, n);
    }
}
