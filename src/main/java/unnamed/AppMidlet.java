/*
 * Base MIDlet that holds the open dictionary product and switches between its screens. The
 * constructor stores a static instance first. It then resets the product to null and calls the
 * subclass hooks initStorage, initCommands and initScreens, in that order. selectProduct records
 * the choice in productCatalog and runs loadDictionary on a new thread; reloadOnStart runs it on
 * the calling thread. loadDictionary opens the selected product, swaps it in through setProduct,
 * and shows either the info screen or the main screen. Search, updates and article display go to
 * the shared DictionaryEngine and to a DataLoader that is created on first use.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public abstract class AppMidlet extends MIDlet implements Runnable {
    private boolean pending;
    /**
     * Set in the constructor so that static code such as ErrorAlert can reach the running MIDlet
     * through getInstance.
     */
    private static AppMidlet instance;
    public ProductCatalog productCatalog;
    public DictionaryEngine dictionary;
    protected DictionaryCanvas screen;
    private DataLoader loader;
    /**
     * The product that is open now; setProduct closes it before replacing it.
     */
    private Dictionary product = null;
    private int selectedIndex;

    public abstract ItemSource getStore();

    public static AppMidlet getInstance() {
        return instance;
    }

    public final Displayable getScreen() {
        return this.screen;
    }

    public final void selectProduct(int selectedIndex) {
        this.productCatalog.setSelected(selectedIndex);
        this.selectedIndex = selectedIndex;
        this.pending = true;
        // Loading runs in run() on its own thread, so the calling command handler returns before
        // the product is opened.
        Thread thread = new Thread(this);
        thread.start();
    }

    public AppMidlet() {
        // The instance is published before the subclass hooks run. setProduct null-checks loader
        // and screen, so it can run here before any screen exists.
        instance = this;
        this.initStorage();
        this.setProduct(null);
        this.initCommands();
        this.initScreens();
    }

    protected abstract void initScreens();

    protected abstract void initCommands();

    public abstract void initStorage();

    /**
     * Builds a new DictionaryEngine on every call and closes the old product, ignoring errors from
     * close. It then attaches the new product, which may be null, to the engine, the loader and
     * the screen. The gc call invites the VM to reclaim the old engine and product.
     */
    private void setProduct(Dictionary dictionary) {
        this.dictionary = new DictionaryEngine();
        if (this.product != null) {
            try {
                this.product.close();
            }
            catch (Exception exception) {
            }
        }
        this.product = dictionary;
        this.dictionary.attach(this.product);
        if (this.loader != null) {
            this.loader.setDictionary(this.product);
        }
        if (this.screen != null) {
            this.screen.setDictionary(this.product);
        }
        System.gc();
    }

    /**
     * Loads on the calling thread, unlike selectProduct, which starts a new one.
     */
    public final void reloadOnStart(boolean bl) {
        this.pending = true;
        this.loadDictionary();
    }

    private void loadDictionary() {
        try {
            // Reads the index back from the catalog rather than trusting the field, so both load
            // paths agree with the catalog.
            this.selectedIndex = this.productCatalog.getSelected();
            this.setProduct(this.productCatalog.open(this.selectedIndex));
            // With pending set and an unregistered engine, the info screen for the product is
            // shown in place of the main screen.
            if (this.pending && !this.dictionary.isRegistered()) {
                this.showInfo(this.product, false, false, this.dictionary.isRegistered(), this.dictionary.getRegistrationInfo());
                return;
            }
            this.showMainScreen();
            return;
        }
        catch (SecurityException securityException) {
            // Security and I/O failures give a non-fatal alert, which returns to the screen when
            // dismissed; the product that was set stays in place.
            ErrorAlert.showError(securityException, (byte)1, this.screen);
            return;
        }
        catch (IOException iOException) {
            ErrorAlert.showError(iOException, (byte)1, this.screen);
            return;
        }
        catch (Exception exception) {
            System.out.println(exception);
            // Any other failure drops back to no product before the alert is shown.
            this.setProduct(null);
            ErrorAlert.showErrorWithPrefix("Load Dictionary Exception : ", exception, (byte)1, this.screen);
            return;
        }
    }

    public void run() {
        this.loadDictionary();
    }

    public final boolean search(int[] nArray) {
        // Returns false before any engine exists; otherwise the engine matches nArray against the
        // current product.
        if (this.dictionary == null) {
            return false;
        }
        return this.dictionary.search(nArray, this.product);
    }

    final void applyUpdate(byte[] byArray) {
        if (this.dictionary != null) {
            this.dictionary.applyUpdate(this.product, byArray);
        }
    }

    final void saveState() {
        if (this.dictionary != null) {
            this.dictionary.attach(this.product);
        }
    }

    public final void showMainScreen() {
        Display display = Display.getDisplay(this);
        display.setCurrent(this.screen);
    }

    /**
     * The loader is built with whatever product is current at that moment; later setProduct calls
     * update it through setDictionary.
     */
    public final void showArticle(byte[] entry) {
        if (this.loader == null) {
            this.loader = new DataLoader(this, this.product);
        }
        this.loader.showArticle(entry);
    }

    public final void showNotice() {
        if (this.loader == null) {
            this.loader = new DataLoader(this, this.product);
        }
        this.loader.showNotice();
    }

    public final void openProductPage() throws ConnectionNotFoundException {
        String url = "http://www.vendor.example/mobile/products-mp.html?platform=10";
        // platformRequest returns true when the MIDlet must exit before the platform can handle
        // the request, so the MIDlet ends itself in that case.
        if (this.platformRequest(url)) {
            this.notifyDestroyed();
        }
    }

    public final void openProductUrl(Dictionary dictionary) throws ConnectionNotFoundException {
        // The query carries the product id, a fixed Version of 6, the site id and Platform=10.
        String url = new StringBuffer("http://www.vendor.example/getproductname.asp?PID=").append(dictionary.getProductId()).append("&Version=").append(6).append("&SiteID=").append(dictionary.getSiteId()).append("&Platform=10").toString();
        if (this.platformRequest(url)) {
            this.notifyDestroyed();
        }
    }

    public final void showScreen(Displayable displayable) {
        Display display = Display.getDisplay(this);
        display.setCurrent(displayable);
    }

    /**
     * aboutApp picks the application logo and text, fromMenu the close label, and registered hides
     * the register and buy commands.
     */
    public final void showInfo(Dictionary dictionary, boolean aboutApp, boolean fromMenu, boolean registered, long registrationInfo) {
        InfoCanvas infoCanvas = new InfoCanvas(this, dictionary, aboutApp, fromMenu, registered);
        this.showScreen(infoCanvas);
    }

    public final void showRegistration(Displayable from, Displayable to) {
        ScreenTransition screenTransition = new ScreenTransition(this, from, to);
        this.showScreen(screenTransition);
    }

    public final void showWordList() {
        WordListCanvas wordListCanvas = new WordListCanvas(this, this.selectedIndex);
        this.showScreen(wordListCanvas);
    }

    /**
     * Removes the register and buy commands from the main screen.
     */
    public final void removeScreenCommands() {
        if (this.screen != null) {
            this.screen.removeCommand(this.screen.registerCommand);
            this.screen.removeCommand(this.screen.buyCommand);
        }
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
