/*
 * Package-visible holder of a KeyEntry array and an int count.
 */
package unnamed;

public final class TextBlock {
    KeyEntry[] items;
    int count;
}
