// Stand-in for Minecraft's IntArrayTag: an int array NBT value (also how UUIDs are stored).
package net.minecraft.nbt;

import java.util.Arrays;

public class IntArrayTag implements Tag {
    private final int[] values;

    public IntArrayTag(int[] values) { this.values = values; }

    public int[] getAsIntArray() { return values; }

    @Override public byte getId() { return TAG_INT_ARRAY; }

    @Override public Tag copy() { return new IntArrayTag(values.clone()); }

    /**
     * Prints [1, 2] here, not Minecraft's SNBT form [I;1,2].
     */
    @Override public String getAsString() { return Arrays.toString(values); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.values, values); }

    @Override public int hashCode() { return Arrays.hashCode(values); }

    @Override public String toString() { return getAsString(); }
}
