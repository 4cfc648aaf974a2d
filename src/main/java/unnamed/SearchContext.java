package unnamed;

/**
 * What the fallback search in Dictionary works against. The second argument names the charset of
 * the query; the fallback passes null, the platform default, and encodes the query itself, so it
 * is not kept.
 */
public final class SearchContext {
    final Dictionary dictionary;

    SearchContext(Dictionary dictionary, String charSet) {
        this.dictionary = dictionary;
    }
}
