package unnamed;

/**
 * Where an entry's bytes lie: a data resource of the dictionary file and the offset in it. A hidden
 * entry stays in the index (a variant form pointing at another word's entry) but is never listed
 * or found.
 */
public final class Location {
    public final int resourceId;
    public final int offset;
    private final boolean hidden;

    Location(int resourceId, int offset, boolean hidden) {
        this.resourceId = resourceId;
        this.offset = offset;
        this.hidden = hidden;
    }

    public final boolean isHidden() {
        return this.hidden;
    }
}
