/*
 * Casts an untyped object to NsdManager.ServiceInfoCallback; any other type throws
 * ClassCastException.
 */
package app.tile;

import android.net.nsd.NsdManager;

public abstract class NsdCompat {
    public static NsdManager.ServiceInfoCallback asServiceInfoCallback(Object obj) {
        return (NsdManager.ServiceInfoCallback) obj;
    }
}
