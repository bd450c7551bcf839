/*
 * Wraps a single raw HashMap created along with the holder.
 */
package app.factory;

import java.util.HashMap;

public final class ValueHolder {

    public final HashMap values = new HashMap();
}
