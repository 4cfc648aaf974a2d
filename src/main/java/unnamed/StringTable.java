/*
 * Maps int keys to strings in a Hashtable, boxing each key as an Integer; setting a key again
 * replaces its value, and unknown keys return null.
 */
package unnamed;

import java.util.Hashtable;

public class StringTable {
    private Hashtable table = new Hashtable();

    public final void setString(int key, String value) {
         table.put(new Integer(key), value);
    }

    public final String getString(int key) {
        return (String) table.get(new Integer(key));
    }
}
