package unnamed;

/**
 * Runs a dictionary lookup on its own thread; running keeps a second thread from starting while
 * one is active.
 */
final class LookupWorker
implements LinkListener,
Runnable {
    private DataLoader owner;
    private volatile boolean running;
    private String query;
    private static Class cachedIgnoredExceptionClass;

    public LookupWorker(DataLoader dataLoader) {
        this.owner = dataLoader;
        this.running = false;
    }

    public final void submitQuery(String string) {
        if (string == null) {
            return;
        }
        if (string.length() <= 0) {
            return;
        }
        // A query submitted during a run replaces the stored text but starts no thread: the active
        // run looks it up when it is done with its own.
        synchronized (this) {
            this.query = string;
            if (this.running) {
                return;
            }
            this.running = true;
        }
        Thread thread;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        this.running = true;
        LookupWorker lookupWorker = this;
        String query = lookupWorker.query;
        if (query != null && query.length() > 0) {
            try {
                MatchResult matchResult = lookupWorker.owner.dictionary.search(query, true);
                // On a match, the search text, list selection and article are updated in that
                // order before the view is shown.
                if (matchResult.found) {
                    lookupWorker.owner.app.screen.getSearchField().appendText(query);
                    lookupWorker.owner.app.screen.getResultView().selectAt(matchResult.start, matchResult.end);
                    Location location = lookupWorker.owner.dictionary.locate(matchResult.start, matchResult.end);
                    byte[] byArray = lookupWorker.owner.dictionary.readEntryBytes(location);
                    lookupWorker.owner.showArticle(byArray);
                    lookupWorker.owner.show();
                }
            }
            catch (Exception exception) {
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
                // Exceptions of the ignored class are dropped. Others are shown with mode 1, which
                // returns to the loader's screen.
                if (!class_.isInstance(exception)) {
                    ErrorAlert.showError(exception, (byte)1, lookupWorker.owner.getScreen());
                }
            }
        }
        synchronized (this) {
            this.running = query != this.query;
        }
        if (this.running) {
            this.run();
        }
    }
}
