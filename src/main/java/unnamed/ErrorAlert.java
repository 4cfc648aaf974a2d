/*
 * Error alert that stays on screen until the user presses its OK command. Depending on exitMode,
 * that command either ends the MIDlet or returns to the screen that was showing before. The static
 * showError and showErrorWithPrefix turn an exception into a localized or raw message and display
 * the alert over the previous screen.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreFullException;

public final class ErrorAlert extends Alert implements CommandListener {
    private Command exitCommand;
    /**
     * Zero makes the error fatal: OK ends the MIDlet. Any other value returns to previous.
     */
    private byte exitMode;
    private Displayable previous;

    private ErrorAlert(String message, byte exitMode, Displayable previous) {
        super(Strings.get(3000), message, null, AlertType.ERROR);
        this.exitMode = exitMode;
        this.previous = previous;
        // The only OK command, so commandAction's type check matches only this command.
        this.exitCommand = new Command(Strings.get(1008), Command.OK, 1);
        // The alert stays until the user picks the command.
        this.setTimeout(Alert.FOREVER);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == Command.OK) {
            if (this.exitMode == 0) {
                AppMidlet.getInstance().notifyDestroyed();
            } else {
                Display display = Display.getDisplay(AppMidlet.getInstance());
                display.setCurrent(this.previous);
            }
        }
    }

    public static void showErrorWithPrefix(String prefix, Exception exception, byte exitMode, Displayable previous) {
        String message;
        ErrorAlert alert;
        Display display;
        // Exceptions of the silently ignored type are not reported unless the error is fatal
        if (exitMode != 0 && exception instanceof InterruptedException) {
            return;
        }
        // Exact class comparison, so subclasses of these three exceptions fall through to their
        // own message.
        if (exception.getClass() == RecordStoreFullException.class) {
            // A full record store gets the localized text followed by the exception's own message,
            // when it has one.
            message = Strings.get(3005);
            if (exception.getMessage() != null) {
                message = new StringBuffer(String.valueOf(message)).append(exception.getMessage()).toString();
            }
        } else if (exception.getClass() == SecurityException.class) {
            message = Strings.get(3006);
        } else if (exception.getClass() == ConnectionNotFoundException.class) {
            message = Strings.get(3007);
        } else {
            // Other exceptions use their own message, which may be null.
            message = exception.getMessage();
        }
        // The fallback for message-less exceptions, such as an unknown exception thrown without
        // text.
        if (message == null) {
            message = exception.toString();
        }
        alert = new ErrorAlert(new StringBuffer(String.valueOf(prefix)).append(message).toString(), exitMode, previous);
        display = Display.getDisplay(AppMidlet.getInstance());
        // The two-argument setCurrent passes previous as the screen that follows the alert.
        display.setCurrent(alert, alert.previous);
    }

    public static void showError(Exception exception, byte exitMode, Displayable previous) {
        // Adds the standard localized prefix string to the message.
        ErrorAlert.showErrorWithPrefix(Strings.get(3003), exception, exitMode, previous);
    }
}
