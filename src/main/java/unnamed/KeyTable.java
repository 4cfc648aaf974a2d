package unnamed;

import java.util.Vector;

/**
 * The dictionary's key table: ByteTuple pairs in file order. Dictionary.readEntryBytes expands an
 * entry by replacing each pattern with its replacement, pair after pair.
 */
public final class KeyTable extends Vector {
}
