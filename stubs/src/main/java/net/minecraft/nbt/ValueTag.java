// Stand-in for Minecraft's primitive NBT tags (host not served): one value with its type id.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

final class ValueTag implements Tag {
    final byte id;
    final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        if (value instanceof int[] ints) {
            return new ValueTag(id, ints.clone());
        }
        return value instanceof long[] longs ? new ValueTag(id, longs.clone()) : this;
    }

    /**
     * Numbers print bare, so a byte 1 and a long 1 both give 1, and an int array gives [1, 2].
     * Minecraft writes SNBT with type suffixes and array prefixes, such as 1b, 1L and [I;1,2].
     */
    @Override
    public String getAsString() {
        if (value instanceof int[] ints) {
            return Arrays.toString(ints);
        }
        return value instanceof long[] longs ? Arrays.toString(longs) : String.valueOf(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.id == id && Objects.deepEquals(tag.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {id, value});
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
