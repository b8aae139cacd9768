// Stand-in for Minecraft's DataComponents (host not served): the components the mod sets on stacks.
package net.minecraft.core.component;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>(
        "minecraft:custom_data", data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>(
        "minecraft:item_name", MutableComponent::toTag, tag -> MutableComponent.fromTag((CompoundTag) tag));
    /**
     * ALL exists only in this stub; Minecraft's DataComponents has no such list and holds many
     * more components than these two.
     */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA, ITEM_NAME);

    private DataComponents() {
    }
}
