/*
 * Runs dictionary lookups of a query on a background thread, and merges queries that arrive while
 * a lookup is running. On a match it appends the query to the search field, selects the matched
 * range in the result view, reads the entry, and shows it through the DataLoader. After each pass
 * it compares the query it used with the latest one by reference, and runs again if a newer one
 * arrived.
 */
package unnamed;

final class LookupWorker
implements LinkListener,
Runnable {
    private DataLoader owner;
    private volatile boolean running;
    private String query;

    public LookupWorker(DataLoader dataLoader) {
        this.owner = dataLoader;
        this.running = false;
    }

    public final void submitQuery(String query) {
        if (query == null) {
            return;
        }
        if (query.length() <= 0) {
            return;
        }
        // A query submitted during a run replaces the stored text but starts no thread: the active
        // run looks it up when it is done with its own.
        synchronized (this) {
            this.query = query;
            if (this.running) {
                return;
            }
            this.running = true;
        }
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        this.running = true;
        String query = this.query;
        if (query != null && query.length() > 0) {
            try {
                MatchResult matchResult = this.owner.dictionary.search(query, true);
                if (matchResult.found) {
                    this.owner.app.screen.getSearchField().appendText(query);
                    this.owner.app.screen.getResultView().selectAt(matchResult.start, matchResult.end);
                    Location location = this.owner.dictionary.locate(matchResult.start, matchResult.end);
                    byte[] entry = this.owner.dictionary.readEntryBytes(location);
                    this.owner.showArticle(entry);
                    this.owner.show();
                }
            }
            catch (Exception exception) {
                if (!(exception instanceof InterruptedException)) {
                    ErrorAlert.showError(exception, (byte)1, this.owner.getScreen());
                }
            }
        }
        synchronized (this) {
            // A newer submission, even with identical text, is a different reference, so another
            // pass follows. Otherwise running is cleared under the lock, and the next submitQuery
            // starts a new thread.
            this.running = query != this.query;
        }
        if (this.running) {
            this.run();
        }
    }
}
