package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import static org.junit.Assert.assertTrue;

/**
 * Test harness: boots MicroEmulator headless once per JVM (in-memory record stores) and starts the
 * MIDlet from the JAD as the host does, then works its screens by keys and commands.
 */
final class Emulator {
    private static AppMidlet app;

    static synchronized AppMidlet start() {
        if (app == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                    "src/main/jad/ixbeto.jad", "IxbeTo.IxbeToMidletStart"});
            waitUntil(() -> AppMidlet.getInstance() != null && current() != null);
            app = AppMidlet.getInstance();
        }
        return app;
    }

    static Displayable current() {
        return Display.getDisplay(AppMidlet.getInstance()).getCurrent();
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for a screen of the given class to become current and returns it. */
    static <T extends Displayable> T waitFor(Class<T> type) {
        waitUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Loads dictionary index as the start does and returns the about screen an unregistered one shows. */
    static InfoCanvas open(int index) {
        Displayable before = start() == null ? null : current();
        app.productCatalog.setSelected(index);
        app.reloadOnStart(true);
        waitUntil(() -> current() != before && current() instanceof InfoCanvas);
        return (InfoCanvas) current();
    }

    /** Opens dictionary index and passes its about screen to the search screen. */
    static DictionaryCanvas search(int index) {
        command(open(index), "Weiter");
        return waitFor(DictionaryCanvas.class);
    }

    static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector) m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static List<String> labels(Displayable d) {
        List<String> labels = new ArrayList<String>();
        for (Object c : commands(d)) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Picks the command with this label, as the soft keys do. */
    static void command(Displayable d, String label) {
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) d).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + labels(d));
    }

    /** The dictionary the MIDlet has open. */
    static Dictionary product() {
        return (Dictionary) field(app, "product");
    }

    /** The text of the RichTextLayout a help, info or article screen shows. */
    static String text(Displayable screen) {
        try {
            for (java.lang.reflect.Field f : screen.getClass().getDeclaredFields()) {
                if (f.getType() == RichTextLayout.class) {
                    f.setAccessible(true);
                    return (String) field(f.get(screen), "text");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        throw new AssertionError("no text on " + screen);
    }

    /** A field of owner, declared in its class or a superclass. */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
