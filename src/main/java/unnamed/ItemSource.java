/*
 * Abstract indexed source of Dictionary products that also reports how many it holds.
 */
package unnamed;

import java.io.IOException;

public abstract class ItemSource {
    public abstract Dictionary getProduct(int index) throws IOException;

    public abstract int getCount();
}
