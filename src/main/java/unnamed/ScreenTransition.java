package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Registration screen: a numeric code field. Cancel returns to the screen it came from; an
 * accepted code is stored, the register and buy commands leave the search screen and the target
 * screen follows. An empty or refused code is answered with an alert and the screen stays.
 */
public final class ScreenTransition extends Form implements CommandListener {
    private AppMidlet app;
    private Displayable from;
    private Displayable to;
    private TextField codeField;
    private Command doneCommand;
    private Command cancelCommand;

    public ScreenTransition(AppMidlet app, Displayable from, Displayable to) {
        super(Strings.get(4001));
        this.app = app;
        this.from = from;
        this.to = to;
        this.codeField = new TextField(Strings.get(4002), "", 20, TextField.NUMERIC);
        this.append(this.codeField);
        this.doneCommand = new Command(Strings.get(4003), Command.OK, 1);
        this.cancelCommand = new Command(Strings.get(1012), Command.CANCEL, 2);
        this.addCommand(this.doneCommand);
        this.addCommand(this.cancelCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.cancelCommand) {
            this.app.showScreen(this.from);
            return;
        }
        String text = this.codeField.getString();
        int[] code = new int[text.length()];
        byte[] stored = new byte[text.length()];
        for (int i = 0; i < code.length; i++) {
            code[i] = text.charAt(i) - '0';
            stored[i] = (byte) code[i];
        }
        if (code.length > 0 && this.app.search(code)) {
            this.app.applyUpdate(stored);
            this.app.saveState();
            this.app.removeScreenCommands();
            this.app.showScreen(this.to);
            return;
        }
        Alert alert = new Alert(Strings.get(3000), Strings.get(3004), null, AlertType.ERROR);
        Display.getDisplay(this.app).setCurrent(alert, this);
    }
}
