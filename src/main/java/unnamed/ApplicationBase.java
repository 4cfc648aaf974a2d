package unnamed;

/**
 * The application's MIDlet: the installed dictionaries, the stored selection and the search screen.
 * IxbeTo.IxbeToMidletStart extends it and adds nothing.
 */
public class ApplicationBase extends AppMidlet {
    private DictionaryStore store;
    private boolean started = false;

    public void initStorage() {
        this.store = new DictionaryStore();
        this.productCatalog = new ProductCatalog(this.store);
    }

    protected void initCommands() {
    }

    protected void initScreens() {
        this.screen = new DictionaryCanvas(this, null);
    }

    public ItemSource getStore() {
        return this.store;
    }

    /**
     * startApp also runs when the MIDlet resumes from a pause, so the selected dictionary is
     * opened only on the first call. The search screen is current while it loads.
     */
    protected void startApp() {
        if (this.started) {
            return;
        }
        this.started = true;
        this.showMainScreen();
        this.reloadOnStart(true);
    }
}
