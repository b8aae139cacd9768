// Stand-in for Minecraft's EnumProperty (host not served).
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    /**
     * The enum class is not kept, unlike Minecraft's EnumProperty.
     */
    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }
}
