package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Article view: owns the ViewCanvas, turns an entry's bytes into its calls and shows the
 * unregistered notice. Links in the article are looked up by a LookupWorker.
 *
 * Entry markup (the dictionary builder writes the same): bytes 0x01..0x17 are codes, every other
 * byte is text in the dictionary's charset. The text before the first code is the headword. Each
 * code stands for one ViewCanvas call (applyCode lists them); its arguments follow it, each ended
 * by ARG_END, ints as decimal digits.
 */
final class DataLoader implements CommandListener {
    private static final int LAST_CODE = 0x17;
    private static final byte ARG_END = 0x1F;
    /**
     * The first characters DictionaryCanvas.showSelectedEntry opens while unregistered; keep the
     * two in step.
     */
    private static final String OPEN_LETTERS =
            "A, a, \u0101, \u00e0, \u00e1, \u01ce, !, \u0410, \u0430, \u3041, \u3042";

    AppMidlet app;
    Dictionary dictionary;
    private ViewCanvas screen;
    private Command backCommand;
    private byte[] data;
    private int position;

    public DataLoader(AppMidlet app, Dictionary dictionary) {
        this.app = app;
        this.dictionary = dictionary;
        this.screen = new ViewCanvas();
        this.screen.setListener(new LookupWorker(this));
        this.backCommand = new Command(Strings.get(1001), Command.BACK, 1);
        this.screen.addCommand(this.backCommand);
        // ViewCanvas adds its menu command (Nokia only) itself while a link is selected.
        this.screen.setCommandListener(this);
    }

    public final void setDictionary(Dictionary dictionary) {
        this.dictionary = dictionary;
    }

    public final ViewCanvas getScreen() {
        return this.screen;
    }

    public final void show() {
        this.app.showScreen(this.screen);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            this.app.showMainScreen();
        } else if (command == this.screen.getMenuCommand()) {
            this.screen.activateAnchor();
        }
    }

    /**
     * Lays out the entry and shows it: the headword bold in its own paragraph, then the rest as
     * coded. Shown here as well, because the search screen calls only this.
     */
    public final void showArticle(byte[] entry) {
        int start = 0;
        boolean headword = true;
        // A link's article is built on the LookupWorker's thread while the view is on screen; the
        // lock ViewCanvas.paint takes keeps paint from reading a half-built layout.
        synchronized (this.screen) {
            this.data = entry;
            this.position = 0;
            this.screen.clearText();
            while (this.position <= entry.length) {
                if (this.position < entry.length && (entry[this.position] < 0 || entry[this.position] > LAST_CODE)) {
                    this.position++;
                    continue;
                }
                if (headword) {
                    this.screen.startBold();
                }
                if (this.position > start) {
                    this.screen.appendText(decode(start, this.position));
                }
                if (headword) {
                    this.screen.endBold();
                    this.screen.insertBreak();
                    headword = false;
                }
                if (this.position == entry.length) {
                    break;
                }
                applyCode(entry[this.position++]);
                start = this.position;
            }
        }
        show();
    }

    private void applyCode(byte code) {
        switch (code) {
            case 0x01: this.screen.startBold(); break;
            case 0x02: this.screen.endBold(); break;
            case 0x03: this.screen.startItalic(); break;
            case 0x04: this.screen.endItalic(); break;
            case 0x05: this.screen.startUnderline(); break;
            case 0x06: this.screen.endUnderline(); break;
            case 0x07: this.screen.startStrike(); break;
            case 0x08: this.screen.endStrike(); break;
            case 0x09: this.screen.insertBreak(); break;
            case 0x0A: this.screen.addNewline(); break;
            case 0x0B: this.screen.openAnchor(nextArgument(), nextInt()); break;
            case 0x0C: this.screen.closeAnchor(); break;
            case 0x0D: this.screen.setAnchorText(nextArgument()); break;
            case 0x0E: this.screen.addSeparator(); break;
            case 0x0F: this.screen.beginList(); break;
            case 0x10: this.screen.endList(); break;
            case 0x11: this.screen.beginQuote(); break;
            case 0x12: this.screen.endQuote(); break;
            case 0x13: this.screen.setRunAlign((byte) nextInt()); break;
            case 0x14: this.screen.setRunMetrics(nextInt(), nextInt(), nextInt()); break;
            case 0x15: this.screen.addFontChange(nextInt()); break;
            case 0x16: this.screen.addColor(nextInt()); break;
            default: break;
        }
    }

    /**
     * Reads the argument at position up to ARG_END and steps past the terminator.
     */
    private String nextArgument() {
        int start = this.position;
        while (this.position < this.data.length && this.data[this.position] != ARG_END) {
            this.position++;
        }
        String argument = decode(start, this.position);
        this.position++;
        return argument;
    }

    private int nextInt() {
        return Integer.parseInt(nextArgument());
    }

    private String decode(int start, int end) {
        byte[] run = new byte[end - start];
        System.arraycopy(this.data, start, run, 0, run.length);
        return this.dictionary.decode(run);
    }

    /**
     * The unregistered notice, in place of an article the unregistered version does not open.
     */
    public final void showNotice() {
        this.screen.clearText();
        this.screen.appendText(new StringBuffer(Strings.get(2051)).append(OPEN_LETTERS).append(Strings.get(2052)).toString());
        show();
    }
}
