package unnamed;

/**
 * One key-table pair: a pattern of one or two code bytes and the text bytes it stands for.
 */
public final class ByteTuple {
    byte[] pattern;
    byte[] replacement;
}
