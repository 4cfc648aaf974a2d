package unnamed;

/**
 * Passes every change of the search field's text on to the search screen, which moves the result
 * list to the nearest headword.
 */
final class SearchListener {
    private DictionaryCanvas canvas;

    public SearchListener(DictionaryCanvas canvas) {
        this.canvas = canvas;
    }

    public final void textChanged() {
        this.canvas.updateResults();
    }
}
