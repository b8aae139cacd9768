// Stand-in for Minecraft's ItemStack (host not served): an item, a count and components, with tag round trips.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public int getMaxStackSize() {
        // Read from the item here; the host reads the stack's max stack size component, so a stack
        // whose component was changed gives a different answer there.
        return getItem().getDefaultMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty() || count <= 0) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        components.forEach((type, value) -> copy.components.put(type, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked")
        T previous = (T) (value == null ? components.remove(type) : components.put(type, value));
        return previous;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public Component getHoverName() {
        // Only the item name component is checked here; the host looks at a custom name first.
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and the item's own lines are built here; the host's tooltip also lists
        // details from the stack's components.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        getItem().appendHoverText(this, context, lines, flag);
        return lines;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!isSameItem(first, second)) {
            return false;
        }
        return first.isEmpty() && second.isEmpty() || Objects.equals(first.components, second.components);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /** The saved form: id, count and components; an empty stack cannot be saved, as in the host. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) {
            throw new IllegalStateException("Cannot encode empty ItemStack");
        }
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) {
            CompoundTag saved = new CompoundTag();
            components.forEach((type, value) -> saved.put(type.name(), type.encode(value)));
            tag.put("components", saved);
        }
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        CompoundTag saved = tag.getCompound("components");
        for (DataComponentType<?> type : DataComponents.ALL) {
            if (saved.contains(type.name())) {
                stack.components.put(type, type.decode(saved.get(type.name())));
            }
        }
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
