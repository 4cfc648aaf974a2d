package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Info screen: an optional logo on top, then the description or app name and version, an optional
 * non-full notice, and a title block.
 */
public final class InfoCanvas extends Canvas implements CommandListener {
    private AppMidlet app;
    private RichTextLayout textArea;
    private Image logo;
    private int logoBackground;
    private Command closeCommand;
    private Command backCommand;
    private Command productCommand;
    private Command upgradeCommand;
    private Dictionary product;
    private boolean fullVersion;

    public InfoCanvas(AppMidlet appMidlet, Dictionary dictionary, boolean bl, boolean bl2, boolean bl3) {
        this.textArea = new RichTextLayout();
        this.logo = null;
        this.app = appMidlet;
        this.fullVersion = bl3;
        // Both close labels use type 2 (BACK); only the label and priority differ.
        if (bl2) {
            this.closeCommand = new Command(Strings.get(1001), 2, 1);
            ((Displayable)this).addCommand(this.closeCommand);
        } else {
            this.closeCommand = new Command(Strings.get(1010), 2, 2);
            ((Displayable)this).addCommand(this.closeCommand);
        }
        // For full versions these fields stay null, so commandAction can never match them.
        if (!this.fullVersion) {
            this.backCommand = new Command(Strings.get(1011), 1, 1);
            ((Displayable)this).addCommand(this.backCommand);
            this.productCommand = new Command(Strings.get(1013), 1, 9);
            ((Displayable)this).addCommand(this.productCommand);
        }
        this.upgradeCommand = new Command(Strings.get(1014), 1, 9);
        ((Displayable)this).addCommand(this.upgradeCommand);
        this.setCommandListener(this);
        this.layoutText(dictionary, bl);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (this.app != null) {
            if (command == this.closeCommand) {
                this.app.showMainScreen();
                // Clearing app makes the canvas ignore every later command.
                this.app = null;
            } else if (command == this.backCommand) {
                this.app.showTransition((Displayable)this, this.app.getScreen());
            } else if (command == this.productCommand) {
                // A failing platform request is reported with mode 1, returning to this canvas.
                try {
                    this.app.openProductUrl(this.product);
                }
                catch (Exception exception) {
                    ErrorAlert.showError(exception, (byte)1, (Displayable)this);
                }
            } else if (command == this.upgradeCommand) {
                try {
                    this.app.openProductPage();
                }
                catch (Exception exception) {
                    ErrorAlert.showError(exception, (byte)1, (Displayable)this);
                }
            }
        }
    }

    private void layoutText(Dictionary dictionary, boolean bl) {
        String string;
        this.product = dictionary;
        if (bl) {
            try {
                this.logo = Image.createImage("/ms_logo.png");
            }
            catch (Exception exception) {
            }
        } else {
            // Assumes the subclass's getCount() returns a DictionaryStore.
            DictionaryStore dictionaryStore = (DictionaryStore)this.app.getCount();
            this.logo = dictionaryStore.getLogo();
        }
        int n2 = ((Displayable)this).getHeight();
        int n3 = 0;
        if (this.logo != null) {
            // Logo height plus a 5 pixel gap is taken from the text area. A 40 pixel logo on a 320
            // pixel screen leaves 275 pixels starting at y 45.
            n3 = this.logo.getHeight() + 5;
            n2 -= n3;
            int[] nArray = new int[2];
            // The top-left pixel colours the band behind the logo so it matches the image edge.
            this.logo.getRGB(nArray, 0, 1, 0, 0, 1, 1);
            this.logoBackground = nArray[0];
        } else {
            this.logoBackground = 16777215;
        }
        this.textArea.setBounds(0, n3, ((Displayable)this).getWidth(), n2);
        String string2 = new StringBuffer(String.valueOf(Strings.get(2001))).append(this.app.getAppProperty("MIDlet-Version")).toString();
        String string3 = string = bl ? new StringBuffer(String.valueOf(this.app.getAppProperty("MIDlet-Name"))).append("\n").append(string2).toString() : dictionary.getDescription();
        int n4 = 0;
        int n5 = 0;
        int n6 = string.length();
        int[] nArray = null;
        // Each line split on CR or LF becomes a bold paragraph. A break only flushes when n4 > n5,
        // so "A\nB" yields "A" and "B".
        for (n4 = 0; n4 < n6; ++n4) {
            if ((string.charAt(n4) != '\n' && string.charAt(n4) != '\r' || n4 <= n5)) continue;
            String string4 = string.substring(n5, n4);
            this.textArea.addRunFlag((byte)2);
            this.textArea.startBold();
            this.textArea.append(string4);
            this.textArea.insertBreak();
            n5 = n4 + 1;
        }
        // Flushes the text after the last break.
        if (n4 > n5) {
            String string5 = string.substring(n5, n4);
            this.textArea.addRunFlag((byte)2);
            this.textArea.startBold();
            this.textArea.append(string5);
            this.textArea.insertBreak();
        }
        this.textArea.endBold();
        if (!this.fullVersion) {
            this.textArea.addRunFlag((byte)2);
            this.textArea.startBold();
            this.textArea.append(Strings.get(2003));
            this.textArea.insertBreak();
        }
        this.textArea.endBold();
        this.textArea.insertBreak();
        // The second block splits on LF only, using run flag 2 for the app's own text and 1 for a
        // dictionary title.
        String string6 = string = !bl ? dictionary.getTitle() : Strings.get(2002);
        n4 = 0;
        n5 = 0;
        n6 = string.length();
        while (n4 < n6) {
            if (string.charAt(n4) == '\n' && n4 > n5) {
                String string7 = string.substring(n5, n4);
                if (bl) {
                    this.textArea.addRunFlag((byte)2);
                } else {
                    this.textArea.addRunFlag((byte)1);
                }
                this.textArea.append(string7);
                this.textArea.insertBreak();
                n5 = ++n4;
                continue;
            }
            ++n4;
        }
        if (n4 > n5) {
            String string8 = string.substring(n5, n4);
            if (bl) {
                this.textArea.addRunFlag((byte)2);
            } else {
                this.textArea.addRunFlag((byte)1);
            }
            this.textArea.append(string8);
            this.textArea.insertBreak();
        }
    }

    protected final void keyPressed(int n) {
        // Key codes are mapped to game actions before the text area sees them.
        int n2 = ((Canvas)this).getGameAction(n);
        if (this.textArea != null) {
            this.textArea.handleKey(n2);
        }
        ((Canvas)this).repaint();
    }

    protected final void keyReleased(int n) {
    }

    protected final void keyRepeated(int n) {
        int n2 = ((Canvas)this).getGameAction(n);
        if (this.textArea != null) {
            this.textArea.handleKeyRepeat(n2);
        }
        ((Canvas)this).repaint();
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, ((Displayable)this).getWidth(), ((Displayable)this).getHeight());
        if (this.logo != null) {
            graphics.setColor(this.logoBackground);
            graphics.fillRect(0, 0, ((Displayable)this).getWidth(), this.logo.getHeight());
            // Centres the logo horizontally; anchor 20 is TOP|LEFT.
            int n = (((Displayable)this).getWidth() - this.logo.getWidth()) / 2;
            graphics.drawImage(this.logo, n, 0, 20);
        }
        graphics.setColor(16777215);
        this.textArea.paint(graphics);
    }
}
