// Stand-in for Minecraft's DataComponentType (host not served): a named item component with its tag form.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

/**
 * Unlike Minecraft, where DataComponentType is an interface serialized through codecs, this stub
 * is a final class that converts values with two tag functions.
 */
public final class DataComponentType<T> {
    private final String name;
    private final Function<T, Tag> toTag;
    private final Function<Tag, T> fromTag;

    DataComponentType(String name, Function<T, Tag> toTag, Function<Tag, T> fromTag) {
        this.name = name;
        this.toTag = toTag;
        this.fromTag = fromTag;
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public Tag encode(Object value) {
        return toTag.apply((T) value);
    }

    public T decode(Tag tag) {
        return fromTag.apply(tag);
    }

    @Override
    public String toString() {
        return name;
    }
}
