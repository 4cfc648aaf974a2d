package unnamed;

/**
 * Static text lookup for every screen; the only table is GermanStrings.
 */
public final class Strings {
    private static final StringTable table = new GermanStrings();

    public static String get(int key) {
        return table.getString(key);
    }
}
