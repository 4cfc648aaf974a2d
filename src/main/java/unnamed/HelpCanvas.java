/*
 * Shows a help text on a full-screen canvas. loadHelpText picks a resource file from the device
 * locale, reads it as UTF-8 and feeds it row by row into a RichTextLayout, which then paints the
 * text and receives the keys. Pressed and repeated keys are turned into game actions and forwarded
 * to the layout, each followed by a repaint, and the back command returns to the app's main
 * screen. The layout's bounds come from the canvas size at the moment loadHelpText runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class HelpCanvas extends Canvas implements CommandListener {
    private AppMidlet app;
    private Command backCommand;
    private RichTextLayout document;

    public HelpCanvas(AppMidlet app) {
        this.document = new RichTextLayout();
        this.app = app;
        this.backCommand = new Command(Strings.get(1001), Command.BACK, 1);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /**
     * Only the back command is handled; any other command is ignored.
     */
    public final void commandAction(Command cmd, Displayable displayable) {
        if (cmd == this.backCommand) {
            this.app.showMainScreen();
        }
    }

    protected final void keyPressed(int key) {
        // getGameAction maps the raw key code to a game action such as UP or FIRE, so the layout
        // receives actions, not key codes.
        int action = this.getGameAction(key);
        if (this.document != null) {
            this.document.handleKey(action);
        }
        this.repaint();
    }

    protected final void keyReleased(int key) {
    }

    /**
     * Repeated keys go to handleKeyRepeat; actual key releases are ignored.
     */
    protected final void keyRepeated(int key) {
        int action = this.getGameAction(key);
        if (this.document != null) {
            this.document.handleKeyRepeat(action);
        }
        this.repaint();
    }

    protected final void paint(Graphics g) {
        // Fills the whole canvas with white (0xFFFFFF) first, so nothing from an earlier frame
        // remains where the layout draws nothing.
        g.setColor(16777215);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.document.paint(g);
    }

    public final void loadHelpText() {
        // The layout takes the canvas size as it is now; a later size change is not picked up
        // here.
        this.document.setBounds(0, 0, this.getWidth(), this.getHeight());
        InputStream is = null;
        try {
            // A locale like "en-US" becomes "en_US", and its first two letters, lowercased, choose
            // the file; "es" maps to /help_sp.txt and any other language to /help.txt. A null
            // locale or one shorter than two characters throws, and the catch also falls back to
            // /help.txt.
            String lang = System.getProperty("microedition.locale").replace('-', '_');
            String code = lang.substring(0, 2).toLowerCase();
            String file = code.compareTo("en") == 0
                ? "/help_en.txt"
                : (code.compareTo("de") == 0
                    ? "/help_de.txt"
                    : (code.compareTo("es") == 0
                        ? "/help_sp.txt"
                        : (code.compareTo("fr") == 0
                            ? "/help_fr.txt"
                            : (code.compareTo("it") == 0
                                ? "/help_it.txt"
                                : "/help.txt"))));
            is = this.getClass().getResourceAsStream(file);
        } catch (Exception e) {
            is = this.getClass().getResourceAsStream("/help.txt");
        }
        // Collects one row at a time; a row longer than 3000 characters raises an exception that
        // ends the parse, keeping the rows already appended.
        char[] line = new char[3000];
        int linePos = 0;
        try {
            // When the resource is missing, is is null, the first read throws inside the inner
            // try, len stays 0 and no rows are added.
            DataInputStream dis = new DataInputStream(is);
            try {
                byte[] rawBuf = new byte[4096];
                String text = new String();
                int len = 0;
                try {
                    // The first three bytes are skipped and never decoded as text.
                    dis.readByte();
                    dis.readByte();
                    dis.readByte();
                    // The rest of the file is read to its end; the buffer doubles when it fills.
                    // If the prefix cannot be read, len stays 0 and the text is empty.
                    for (int n; (n = dis.read(rawBuf, len, rawBuf.length - len)) > 0; ) {
                        len += n;
                        if (len == rawBuf.length) {
                            byte[] grown = new byte[len * 2];
                            System.arraycopy(rawBuf, 0, grown, 0, len);
                            rawBuf = grown;
                        }
                    }
                } catch (Exception ignored) {
                }
                // Only the first len bytes are decoded, so the unused tail of a doubled buffer
                // never enters the text.
                text = new String(rawBuf, 0, len, "utf-8");
                // A last line without its newline is still a row.
                if (text.length() > 0 && !text.endsWith("\n")) {
                    text = text + "\n";
                }
                int i = 0;
                // Rows split at '\n' and every '\r' is dropped.
                while (i < text.length()) {
                    char ch = text.charAt(i);
                    if (ch == '\r') {
                        ++i;
                        continue;
                    }
                    if (ch == '\n') {
                        // An empty line still appends an empty row and a break, so blank lines
                        // keep their space; alignment code 1 is set before every row.
                        String row = new String(line, 0, linePos);
                        this.document.setRunAlign((byte) 1);
                        this.document.append(row);
                        this.document.insertBreak();
                        linePos = 0;
                    } else {
                        line[linePos] = ch;
                        ++linePos;
                    }
                    ++i;
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        } finally {
            try {
                // With a null stream this call throws too, and that exception is swallowed.
                is.close();
            } catch (Exception ignored) {
            }
        }
    }
}
