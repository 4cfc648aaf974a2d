package unnamed;

/**
 * Per-dictionary state that the Dictionary constructor creates; no part of this program keeps
 * anything in it.
 */
public final class DictionaryState {
}
