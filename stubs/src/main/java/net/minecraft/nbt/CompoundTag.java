// Stand-in for Minecraft's CompoundTag (host not served): named tags with typed getters that default when absent.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        tags.put(key, new ValueTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        tags.put(key, new ValueTag(TAG_LONG, value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, new ValueTag(TAG_DOUBLE, value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new ValueTag(TAG_BYTE, (byte) (value ? 1 : 0)));
    }

    public void putString(String key, String value) {
        tags.put(key, new ValueTag(TAG_STRING, value));
    }

    /**
     * The array is copied on the way in here and in putLongArray, whereas Minecraft's array tags
     * keep the array they are given. In both, getIntArray and getLongArray hand back the stored
     * array itself.
     */
    public void putIntArray(String key, int[] value) {
        tags.put(key, new ValueTag(TAG_INT_ARRAY, value.clone()));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new ValueTag(TAG_LONG_ARRAY, value.clone()));
    }

    public void putUUID(String key, UUID value) {
        putIntArray(key, new int[] {
            (int) (value.getMostSignificantBits() >> 32), (int) value.getMostSignificantBits(),
            (int) (value.getLeastSignificantBits() >> 32), (int) value.getLeastSignificantBits()});
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** True when the key holds that type; 99 matches any number, as in the host. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) {
            return false;
        }
        return tag.getId() == type || (type == 99 && tag instanceof ValueTag value && value.value instanceof Number);
    }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value instanceof Number number ? number : 0;
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public double getDouble(String key) {
        return number(key).doubleValue();
    }

    public boolean getBoolean(String key) {
        return number(key).byteValue() != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value instanceof String text ? text : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value instanceof int[] ints ? ints : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof ValueTag tag && tag.value instanceof long[] longs ? longs : new long[0];
    }

    public boolean hasUUID(String key) {
        return getIntArray(key).length == 4;
    }

    /**
     * There is no length check. An absent key gives an empty array and throws
     * ArrayIndexOutOfBoundsException, and a longer array is read from its first four ints.
     * Minecraft rejects any array that is not exactly four ints with IllegalArgumentException.
     */
    public UUID getUUID(String key) {
        int[] ints = getIntArray(key);
        return new UUID((long) ints[0] << 32 | (ints[1] & 0xFFFFFFFFL), (long) ints[2] << 32 | (ints[3] & 0xFFFFFFFFL));
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /** The list under the key when its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> entry : other.tags.entrySet()) {
            if (entry.getValue() instanceof CompoundTag compound && tags.get(entry.getKey()) instanceof CompoundTag own) {
                own.merge(compound);
            } else {
                tags.put(entry.getKey(), entry.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    /**
     * Gives the map's toString, such as {a=1}, not the SNBT text Minecraft writes, such as {a:1}.
     */
    @Override
    public String getAsString() {
        return tags.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
