// Stand-in for Minecraft's NumericTag: a number tag (byte, short, int, long, float or double).
package net.minecraft.nbt;

/**
 * One concrete class keyed by id here; Minecraft's NumericTag is abstract, with ByteTag, IntTag
 * and the like as subclasses.
 */
public class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    @Override public byte getId() { return id; }

    @Override public Tag copy() { return this; }

    public byte getAsByte() { return value.byteValue(); }
    public int getAsInt() { return value.intValue(); }
    public long getAsLong() { return value.longValue(); }
    public float getAsFloat() { return value.floatValue(); }
    public double getAsDouble() { return value.doubleValue(); }

    @Override public String getAsString() { return value.toString(); }

    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode() * 31 + id; }

    @Override public String toString() { return getAsString(); }
}
