/*
 * An immutable snapshot of one favourite device as the tile and widgets show it: an id, a name, an
 * optional power reading in watts, an optional on/off state, and a number of outputs. Equality and
 * hashing cover all five fields.
 */
package app.tile;

import kotlin.jvm.internal.Intrinsics;

public final class Favourite {
    public final String deviceId;
    public final String name;
    /**
     * A null value is kept distinct from a reading; null watts and 0.0 hash the same (both 0) but
     * are not equal.
     */
    public final Double watts;
    public final Boolean on;
    public final int outputs;

    public Favourite(String deviceId, String name, Double watts, Boolean on, int outputs) {
        this.deviceId = deviceId;
        this.name = name;
        this.watts = watts;
        this.on = on;
        this.outputs = outputs;
    }

    @Override
    public final boolean equals(Object obj) {
        return this == obj
                || (obj instanceof Favourite && deviceId.equals(((Favourite) obj).deviceId)
                && name.equals(((Favourite) obj).name)
                && Intrinsics.areEqual(watts, ((Favourite) obj).watts)
                && Intrinsics.areEqual(on, ((Favourite) obj).on)
                && outputs == ((Favourite) obj).outputs);
    }

    @Override
    public final int hashCode() {
        final int hashCode = this.deviceId.hashCode();
        final int hashCode2 = this.name.hashCode();
        final Double watts = this.watts;
        int hashCode3;
        if (watts == null) {
            hashCode3 = 0;
        } else {
            hashCode3 = watts.hashCode();
        }
        final Boolean on = this.on;
        int hashCode4;
        if (on == null) {
            hashCode4 = 0;
        } else {
            hashCode4 = on.hashCode();
        }
        // Fields are folded in the same order as in equals, so equal favourites always hash the
        // same.
        return (((hashCode * 31 + hashCode2) * 31 + hashCode3) * 31 + hashCode4) * 31 + Integer.hashCode(this.outputs);
    }

    @Override
    public final String toString() {
        return "Favourite(deviceId=" + this.deviceId + ", name=" + this.name + ", watts=" + this.watts + ", on=" + this.on + ", outputs=" + this.outputs + ")";
    }
}
