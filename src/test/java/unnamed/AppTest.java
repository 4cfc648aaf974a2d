/*
 * Drives the running application through the Emulator helper: boot starts one shared AppMidlet,
 * and each test reaches screens by issuing German command labels and waiting for the expected
 * Displayable. A logger appender copies every log message into requests, and logged() scans those
 * messages for the URLs that the buy and other-products commands request. The tests share the
 * app's state, such as the stored selection, so most of them first return to the search screen
 * with Emulator.search(0). The expected texts are the German ones from Strings.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.log.Logger;

import static org.junit.Assert.*;

/**
 * The shell's jobs: start, switching, about, help, registration, buying, other products, errors.
 */
public class AppTest {
    /**
     * The appender and the test thread both use this list, so adding and scanning each hold its
     * lock.
     */
    private static final List<String> requests = new ArrayList<String>();
    private static AppMidlet app;

    @BeforeClass
    public static void boot() {
        // Every log message is kept, not just URLs; logged() picks out the ones it needs by their
        // endings.
        Logger.addAppender(event -> {
            synchronized (requests) {
                requests.add(event.getMessage());
            }
        });
        app = Emulator.start();
    }

    @Test
    public void startShowsAboutDictionaryThenSearchScreen() {
        InfoCanvas about = Emulator.open(0);
        // Both sides are sets, so the order in which the about screen adds its commands doesn't
        // matter.
        assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("Weiter", "Registrieren", "Kauf Online",
                "Andere Produkte")), new java.util.HashSet<String>(Emulator.labels(about)));
        assertTrue(Emulator.text(about).contains("Nicht registrierte Version"));
        Emulator.command(about, "Weiter");
        DictionaryCanvas canvas = Emulator.waitFor(DictionaryCanvas.class);
        assertEquals(Emulator.product().getDictionaryName(), canvas.getTitle());
        // A device that names no platform still gets the search screen with its commands.
        String platform = System.clearProperty("microedition.platform");
        try {
            assertTrue(Emulator.labels(new DictionaryCanvas(app, null)).contains("Beenden"));
        } finally {
            if (platform != null) {
                System.setProperty("microedition.platform", platform);
            }
        }
    }

    @Test
    public void selectionSurvivesARestartAndDefaultsToTheFirst() throws Exception {
        // Once the "selection" store is deleted, a new ProductCatalog falls back to index 0; after
        // the running catalog stores 1, a second new catalog reads 1, which shows the choice is
        // persisted and not only held in memory.
        RecordStore.deleteRecordStore("selection");
        assertEquals(0, new ProductCatalog(new DictionaryStore()).getSelected());
        app.productCatalog.setSelected(1);
        assertEquals(1, new ProductCatalog(new DictionaryStore()).getSelected());
    }

    @Test
    public void switchingLoadsThePickedDictionaryAndKeepsItSelected() throws Exception {
        DictionaryCanvas canvas = Emulator.search(0);
        Emulator.command(canvas, "Wörterbuch wechseln");
        WordListCanvas list = Emulator.waitFor(WordListCanvas.class);
        // The two shipped dictionaries give two rows, and the current one (index 0) is
        // preselected.
        assertEquals(2, list.size());
        assertEquals(0, list.getSelectedIndex());
        String name = list.getString(1);
        list.setSelectedIndex(1, true);
        // Calls commandAction directly with SELECT_COMMAND, as the implicit list does when an item
        // is chosen.
        list.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
        // Loading the picked dictionary shows its about screen first; "Weiter" goes on to the
        // search screen, whose title is the picked name.
        Emulator.command(Emulator.waitFor(InfoCanvas.class), "Weiter");
        assertEquals(name, Emulator.waitFor(DictionaryCanvas.class).getTitle());
        assertEquals(1, new ProductCatalog(new DictionaryStore()).getSelected());
        Emulator.command(canvas, "Wörterbuch wechseln");
        Emulator.command(Emulator.waitFor(WordListCanvas.class), "Zurück");
        Emulator.waitFor(DictionaryCanvas.class);
    }

    @Test
    public void aboutScreensShowApplicationAndDictionary() {
        DictionaryCanvas canvas = Emulator.search(0);
        Emulator.command(canvas, "Über die Anwendung");
        String text = Emulator.text(Emulator.waitFor(InfoCanvas.class));
        // The text is passed as the assertion message, so a failure shows the whole about text.
        assertTrue(text, text.startsWith("IxbeTo"));
        assertTrue(text, text.contains("Version 1.0.0"));
        assertTrue(text, text.contains("Nicht registrierte Version"));
        assertTrue(text, text.contains("Example Soft Ltd."));
        Emulator.command(Emulator.current(), "Zurück");
        Emulator.command(Emulator.waitFor(DictionaryCanvas.class), "Über das Wörterbuch");
        InfoCanvas about = Emulator.waitFor(InfoCanvas.class);
        Dictionary dictionary = Emulator.product();
        assertTrue(Emulator.text(about).contains(dictionary.getTitle().trim()));
        // Only the description's first line is compared, because the screen's text may wrap or
        // continue after it.
        assertTrue(Emulator.text(about).startsWith(dictionary.getDescription().split("\n")[0]));
    }

    @Test
    public void helpShowsTheTextAndReturns() throws Exception {
        DictionaryCanvas canvas = Emulator.search(0);
        Emulator.command(canvas, "Hilfe");
        HelpCanvas help = Emulator.waitFor(HelpCanvas.class);
        assertTrue(Emulator.text(help).startsWith("Hilfe"));
        Emulator.command(help, "Zurück");
        Emulator.waitFor(DictionaryCanvas.class);
        // A help text longer than 4096 bytes (in the test classes, ahead of the shipped one) is shown to its end.
        java.io.File file = new java.io.File(new java.io.File(AppTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), "help.txt");
        // Starts with a byte-order mark, and lines are appended until the text has at least 5000
        // characters, which is more than 4096 bytes in UTF-8.
        StringBuilder text = new StringBuilder("\uFEFFHilfe\n");
        while (text.length() < 5000) {
            text.append("Die Zifferntasten schreiben, die Liste folgt dem Text.\n");
        }
        java.nio.file.Files.write(file.toPath(), text.append("Ende\n").toString().getBytes("UTF-8"));
        try {
            Emulator.command(canvas, "Hilfe");
            assertTrue(Emulator.text(Emulator.waitFor(HelpCanvas.class)).endsWith("Ende"));
        } finally {
            // Deleted in finally, so later tests read the shipped help text again.
            file.delete();
        }
    }

    @Test
    public void aWrongCodeIsRefusedAndCancelReturns() {
        DictionaryCanvas canvas = Emulator.search(0);
        Emulator.command(canvas, "Registrieren");
        Form form = Emulator.waitFor(ScreenTransition.class);
        ((TextField) form.get(0)).setString("123456");
        Emulator.command(form, "Fertig");
        Alert alert = Emulator.waitFor(Alert.class);
        assertEquals("Ungültiger Code", alert.getString());
        assertFalse(app.dictionary.isRegistered());
        assertTrue(Emulator.labels(canvas).contains("Registrieren"));
        assertTrue(Emulator.labels(canvas).contains("Kauf Online"));
        Emulator.command(form, "Abbrechen");
        Emulator.waitFor(DictionaryCanvas.class);
        // The about screen's register command comes back to the about screen.
        Emulator.command(canvas, "Über die Anwendung");
        InfoCanvas about = Emulator.waitFor(InfoCanvas.class);
        Emulator.command(about, "Registrieren");
        Emulator.command(Emulator.waitFor(ScreenTransition.class), "Abbrechen");
        // assertSame shows that cancelling returns to the same about screen instance, not to a new
        // one.
        assertSame(about, Emulator.waitFor(InfoCanvas.class));
    }

    @Test
    public void buyAndOtherProductsRequestTheProductPages() {
        DictionaryCanvas canvas = Emulator.search(0);
        Dictionary dictionary = Emulator.product();
        Emulator.command(canvas, "Kauf Online");
        Emulator.command(canvas, "Andere Produkte");
        // The buy URL is built from the dictionary's product and site ids, with fixed Version and
        // Platform values; waitUntil polls because the request may be logged only after the
        // commands return.
        String buy = "http://www.vendor.example/getproductname.asp?PID=" + dictionary.getProductId()
                + "&Version=6&SiteID=" + dictionary.getSiteId() + "&Platform=10";
        Emulator.waitUntil(() -> logged(buy) && logged("http://www.vendor.example/mobile/products-mp.html?platform=10"));
        // Without a dictionary the buy request fails and the error alert returns to the canvas.
        DictionaryCanvas empty = new DictionaryCanvas(app, null);
        Emulator.command(empty, "Kauf Online");
        Emulator.waitFor(Alert.class);
    }

    private static boolean logged(String url) {
        synchronized (requests) {
            for (String message : requests) {
                // Matches on the ending because a log message may carry text before the URL; null
                // messages are skipped.
                if (message != null && message.endsWith(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void errorAlertTextsAndReturn() {
        DictionaryCanvas canvas = Emulator.search(0);
        // Each kind has its own text: a full record store adds its message after "Speicher voll.",
        // security and connection errors get fixed texts, any other exception shows its message,
        // and one without a message shows its class name.
        assertEquals(" Fehler: Speicher voll. 5", alertText(new RecordStoreFullException("5"), canvas));
        assertEquals(" Fehler: Angefragter Zugriff wurde verweigert.", alertText(new SecurityException("x"), canvas));
        assertEquals(" Fehler: Netzwerkfehler.", alertText(new ConnectionNotFoundException("x"), canvas));
        assertEquals(" Fehler: kaputt", alertText(new IllegalStateException("kaputt"), canvas));
        assertEquals(" Fehler: java.lang.NullPointerException", alertText(new NullPointerException(), canvas));
        // The last alert shown is the current screen; its OK command returns to the canvas it was
        // shown over.
        Alert alert = (Alert) Emulator.current();
        Emulator.command(alert, "OK");
        assertSame(canvas, Emulator.waitFor(DictionaryCanvas.class));
        // The silently ignored kind shows nothing unless the error is fatal.
        ErrorAlert.showError(new InterruptedException(), (byte) 1, canvas);
        assertSame(canvas, Emulator.current());
    }

    private static String alertText(Exception e, DictionaryCanvas canvas) {
        ErrorAlert.showError(e, (byte) 1, canvas);
        return Emulator.waitFor(ErrorAlert.class).getString();
    }
}
