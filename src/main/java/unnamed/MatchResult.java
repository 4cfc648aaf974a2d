/*
 * Search outcome: whether a match was found, and its start and end.
 */
package unnamed;

public final class MatchResult {
    public boolean found;
    public int start;
    public int end;
}
