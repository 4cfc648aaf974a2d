/*
 * Empty final subclass of ApplicationBase that adds no members of its own.
 */
package IxbeTo;

import unnamed.ApplicationBase;

public final class IxbeToMidletStart extends ApplicationBase {
}
