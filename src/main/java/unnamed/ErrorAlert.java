package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Error alert with a single command. Exit mode 0 ends the MIDlet; any other value returns to the
 * stored previous screen.
 */
public final class ErrorAlert extends Alert implements CommandListener {
    private Command exitCommand;
    private byte exitMode;
    private Displayable previous;
    private static Class cachedIgnoredExceptionClass;
    private static Class cachedRecordStoreFullClass;
    private static Class cachedSecurityClass;
    private static Class cachedConnectionNotFoundClass;

    private ErrorAlert(String s, byte b, Displayable displayable) {
        super(Strings.get(3000), s, null, AlertType.ERROR);
        this.exitMode = b;
        this.previous = displayable;
        // Type 4 is Command.OK, so commandAction's type check matches only this command.
        this.exitCommand = new Command(Strings.get(1008), 4, 1);
        // -2 is Alert.FOREVER, so the alert stays until the user picks the command.
        this.setTimeout(-2);
        this.addCommand(this.exitCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command.getCommandType() == 4) {
            if (this.exitMode == 0) {
                ((MIDlet)AppMidlet.getInstance()).notifyDestroyed();
            } else {
                Display display;
                display = Display.getDisplay(AppMidlet.getInstance());
                display.setCurrent(this.previous);
            }
        }
    }

    public static void showErrorWithPrefix(String s, Exception exception, byte b, Displayable displayable) {
        String string;
        ErrorAlert alert;
        Display display;
        // Exceptions of the silently ignored type are not reported unless the error is fatal
        if (b != 0) {
            Class class_ = cachedIgnoredExceptionClass;
            if (class_ == null) {
                try {
                    class_ = Class.forName("java.lang.InterruptedException");
                }
                catch (ClassNotFoundException classNotFoundException) {
                    throw new NoClassDefFoundError(classNotFoundException.getMessage());
                }
                cachedIgnoredExceptionClass = class_;
            }
            if (class_.isInstance(exception)) {
                return;
            }
        }
        // Exact class comparison, so subclasses of these three exceptions fall through to their
        // own message. Each class lookup is cached in a static field after the first call.
        Class class2 = exception.getClass();
        Class class3 = cachedRecordStoreFullClass;
        if (class3 == null) {
            try {
                class3 = Class.forName("javax.microedition.rms.RecordStoreFullException");
            }
            catch (ClassNotFoundException classNotFoundException) {
                throw new NoClassDefFoundError(classNotFoundException.getMessage());
            }
            cachedRecordStoreFullClass = class3;
        }
        if (class2 == class3) {
            string = Strings.get(3005);
            if (exception.getMessage() != null) {
                // For a full record store, the exception's own message is appended to the
                // localized text.
                string = new StringBuffer(String.valueOf(string)).append(exception.getMessage()).toString();
            }
        } else {
            class2 = exception.getClass();
            class3 = cachedSecurityClass;
            if (class3 == null) {
                try {
                    class3 = Class.forName("java.lang.SecurityException");
                }
                catch (ClassNotFoundException classNotFoundException) {
                    throw new NoClassDefFoundError(classNotFoundException.getMessage());
                }
                cachedSecurityClass = class3;
            }
            if (class2 == class3) {
                string = Strings.get(3006);
            } else {
                class2 = exception.getClass();
                class3 = cachedConnectionNotFoundClass;
                if (class3 == null) {
                    try {
                        class3 = Class.forName("javax.microedition.io.ConnectionNotFoundException");
                    }
                    catch (ClassNotFoundException classNotFoundException) {
                        throw new NoClassDefFoundError(classNotFoundException.getMessage());
                    }
                    cachedConnectionNotFoundClass = class3;
                }
                if (class2 == class3) {
                    string = Strings.get(3007);
                } else {
                    string = exception.getMessage();
                }
            }
        }
        // getMessage() may be null; toString() still yields at least the class name.
        if (string == null) {
            string = exception.toString();
        }
        alert = new ErrorAlert(new StringBuffer(String.valueOf(s)).append(string).toString(), b, displayable);
        display = Display.getDisplay(AppMidlet.getInstance());
        // previous becomes the screen after the alert. It must not be null, because
        // Display.setCurrent(Alert, Displayable) rejects a null next screen.
        display.setCurrent(alert, alert.previous);
    }

    /**
     * Same as showErrorWithPrefix, with the standard prefix string 3003.
     */
    public static void showError(Exception exception, byte b, Displayable displayable) {
        ErrorAlert.showErrorWithPrefix(Strings.get(3003), exception, b, displayable);
    }
}
