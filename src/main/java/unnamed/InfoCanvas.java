/*
 * Info screen with a logo band at the top and a text block about either the application or a
 * dictionary product. It offers commands to close, register, buy, or open the other-products page.
 * The constructor adds commands according to fromMenu and registered, then calls layoutText.
 * layoutText picks the logo and feeds a RichTextLayout with bold, aligned description lines, an
 * optional unregistered notice, and the title lines. Keys scroll the layout, and paint draws the
 * logo band before the text. Commands act only while app is non-null; closing sets app to null, so
 * later commands are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InfoCanvas extends Canvas implements CommandListener {
    private AppMidlet app;
    private RichTextLayout textArea;
    private Image logo;
    /**
     * Colour of the band behind the logo, taken from the logo's top-left pixel, or white when
     * there is no logo.
     */
    private int logoBackground;
    private Command closeCommand;
    private Command registerCommand;
    private Command buyCommand;
    private Command otherProductsCommand;
    private Dictionary product;
    /**
     * Copy of the registered argument. When true, no register or buy command exists and the
     * unregistered notice is left out.
     */
    private boolean fullVersion;

    public InfoCanvas(AppMidlet appMidlet, Dictionary dictionary, boolean aboutApp, boolean fromMenu, boolean registered) {
        this.textArea = new RichTextLayout();
        this.logo = null;
        this.app = appMidlet;
        this.fullVersion = registered;
        // Both close labels use type BACK; only the label and priority differ.
        if (fromMenu) {
            this.closeCommand = new Command(Strings.get(1001), Command.BACK, 1);
            this.addCommand(this.closeCommand);
        } else {
            this.closeCommand = new Command(Strings.get(1010), Command.BACK, 2);
            this.addCommand(this.closeCommand);
        }
        // registerCommand and buyCommand stay null when the product is registered, so
        // commandAction can never match them.
        if (!this.fullVersion) {
            this.registerCommand = new Command(Strings.get(1011), Command.SCREEN, 1);
            this.addCommand(this.registerCommand);
            this.buyCommand = new Command(Strings.get(1013), Command.SCREEN, 9);
            this.addCommand(this.buyCommand);
        }
        this.otherProductsCommand = new Command(Strings.get(1014), Command.SCREEN, 9);
        this.addCommand(this.otherProductsCommand);
        this.setCommandListener(this);
        this.layoutText(dictionary, aboutApp);
    }

    /**
     * Buy and other-products both open a URL in the platform. Failures show a non-fatal alert that
     * returns to this canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.app != null) {
            if (command == this.closeCommand) {
                this.app.showMainScreen();
                // Clearing app makes any command that arrives after close do nothing.
                this.app = null;
            } else if (command == this.registerCommand) {
                this.app.showRegistration(this, this.app.getScreen());
            } else if (command == this.buyCommand) {
                try {
                    this.app.openProductUrl(this.product);
                }
                catch (Exception exception) {
                    ErrorAlert.showError(exception, (byte)1, this);
                }
            } else if (command == this.otherProductsCommand) {
                try {
                    this.app.openProductPage();
                }
                catch (Exception exception) {
                    ErrorAlert.showError(exception, (byte)1, this);
                }
            }
        }
    }

    private void layoutText(Dictionary dictionary, boolean aboutApp) {
        String text;
        this.product = dictionary;
        // The about view loads the application logo from the JAR. A failed load leaves logo null,
        // and the text then starts at the top.
        if (aboutApp) {
            try {
                this.logo = Image.createImage("/ms_logo.png");
            }
            catch (Exception exception) {
            }
        } else {
            // Assumes the subclass's getStore() returns a DictionaryStore.
            DictionaryStore dictionaryStore = (DictionaryStore)this.app.getStore();
            this.logo = dictionaryStore.getLogo();
        }
        int textHeight = this.getHeight();
        int textTop = 0;
        if (this.logo != null) {
            // Example: a 40-pixel logo on a 320-pixel screen puts the text at y=45 with a height
            // of 275.
            textTop = this.logo.getHeight() + 5;
            textHeight -= textTop;
            int[] pixel = new int[2];
            // Reads only pixel (0,0) into pixel[0], so the band matches the logo's corner colour.
            this.logo.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            this.logoBackground = pixel[0];
        } else {
            // 16777215 is 0xFFFFFF, white.
            this.logoBackground = 16777215;
        }
        this.textArea.setBounds(0, textTop, this.getWidth(), textHeight);
        String version = new StringBuffer(String.valueOf(Strings.get(2001))).append(this.app.getAppProperty("MIDlet-Version")).toString();
        // The about view uses the MIDlet name and a version line; a product uses its description.
        text = aboutApp ? new StringBuffer(String.valueOf(this.app.getAppProperty("MIDlet-Name"))).append("\n").append(version).toString() : dictionary.getDescription();
        int end = 0;
        int start = 0;
        int length = text.length();
        // Each line split on CR or LF becomes a bold paragraph. A break only flushes when end > start,
        // so "A\nB" yields "A" and "B".
        for (end = 0; end < length; ++end) {
            if ((text.charAt(end) != '\n' && text.charAt(end) != '\r' || end <= start)) continue;
            String line = text.substring(start, end);
            this.textArea.setRunAlign((byte)2);
            this.textArea.startBold();
            this.textArea.append(line);
            this.textArea.insertBreak();
            start = end + 1;
        }
        // Flushes the text after the last break; end equals length here.
        if (end > start) {
            String line = text.substring(start, end);
            this.textArea.setRunAlign((byte)2);
            this.textArea.startBold();
            this.textArea.append(line);
            this.textArea.insertBreak();
        }
        this.textArea.endBold();
        // Unregistered products get an extra centred bold notice under the description.
        if (!this.fullVersion) {
            this.textArea.setRunAlign((byte)2);
            this.textArea.startBold();
            this.textArea.append(Strings.get(2003));
            this.textArea.insertBreak();
        }
        this.textArea.endBold();
        this.textArea.insertBreak();
        // The second block holds the product title, or a fixed string for the about view. Lines
        // are split only on '\n', unlike the first block, which also splits on '\r'.
        text = !aboutApp ? dictionary.getTitle() : Strings.get(2002);
        end = 0;
        start = 0;
        length = text.length();
        while (end < length) {
            if (text.charAt(end) == '\n' && end > start) {
                String line = text.substring(start, end);
                if (aboutApp) {
                    this.textArea.setRunAlign((byte)2);
                } else {
                    this.textArea.setRunAlign((byte)1);
                }
                this.textArea.append(line);
                this.textArea.insertBreak();
                // Moves both indexes past the newline so that the next line starts after it.
                start = ++end;
                continue;
            }
            ++end;
        }
        if (end > start) {
            String line = text.substring(start, end);
            if (aboutApp) {
                this.textArea.setRunAlign((byte)2);
            } else {
                this.textArea.setRunAlign((byte)1);
            }
            this.textArea.append(line);
            this.textArea.insertBreak();
        }
    }

    protected final void keyPressed(int keyCode) {
        // Keys reach the layout as game actions, such as UP and DOWN, and the whole canvas is
        // repainted afterwards.
        int action = this.getGameAction(keyCode);
        if (this.textArea != null) {
            this.textArea.handleKey(action);
        }
        this.repaint();
    }

    protected final void keyReleased(int keyCode) {
    }

    protected final void keyRepeated(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (this.textArea != null) {
            this.textArea.handleKeyRepeat(action);
        }
        this.repaint();
    }

    protected final void paint(Graphics graphics) {
        // White background first, so the area below the logo band is white before the text is
        // drawn.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.logo != null) {
            graphics.setColor(this.logoBackground);
            graphics.fillRect(0, 0, this.getWidth(), this.logo.getHeight());
            // Centres the logo horizontally.
            int x = (this.getWidth() - this.logo.getWidth()) / 2;
            graphics.drawImage(this.logo, x, 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16777215);
        this.textArea.paint(graphics);
    }
}
