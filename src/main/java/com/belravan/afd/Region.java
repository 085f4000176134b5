/*
 * Describes one region of a Shape by a 64-bit id. Its z value starts out equal to the id and its
 * open flag starts out false. Regions order by id alone, while equality also checks z and open.
 * toString spells out pieces of the id as extracted by BitFlags helpers.
 */
package com.belravan.afd;

import com.belravan.util.BitFlags;

public final class Region implements Comparable {
    Shape owner;
    private long id;
    private long z;
    private boolean open;

    Region(Shape owner, long id) {
        this.owner = owner;
        this.id = id;
        this.z = id;
    }

    /**
     * Compares ids as signed values, so two regions with the same id compare as 0 even when equals
     * finds they differ in z or open.
     */
    public int compareRegion(Region other) {
        return (id < other.id) ? -1 : (id > other.id) ? 1 : 0;
    }

    public long getId() {
        return id;
    }

    public long getZ() {
        return z;
    }

    public boolean isOpen() {
        return open;
    }

    public int compareTo(Object o) {
        return compareRegion((Region) o);
    }

    public Shape getOwner() {
        return owner;
    }

    public boolean equals(Object o) {
        return (o instanceof Region &&
                (((Region) o).id == id &&
                        ((Region) o).getZ() == getZ() &&
                        ((Region) o).isOpen() == isOpen()));
    }

    /**
     * Uses only the id, which equals always requires to match, so equal regions share a hash. For
     * example, id 0x100000002 gives (int)(0x100000002 ^ 0x1) = 3.
     */
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Region[id=0x").append(Long.toHexString(id));
        result.append("(app=").append(BitFlags.getBits24To39(id));
        result.append(",region=").append(BitFlags.getBits8To23(id));
        result.append(",bitmap=").append(BitFlags.isFlag64Set(id) ? "yes" : "no");
        result.append(",strokes=").append(BitFlags.isFlag128Set(id) ? "yes" : "no");
        result.append(",Z=").append(BitFlags.getBits48To62(id));
        result.append(",-=").append(BitFlags.isFlag1Set(id) ? "yes" : "no");
        result.append(",*=").append(BitFlags.isFlag2Set(id) ? "yes" : "no");
        result.append(')');

        result.append(",Z=").append(getZ());
        result.append(",o=").append(isOpen() ? "yes" : "no");

        return result.append(']').toString();
    }
}
