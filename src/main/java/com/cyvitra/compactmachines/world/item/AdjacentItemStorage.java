/*
 * Finds item storage in the blocks around a core position on the same layer and counts, checks,
 * removes and inserts items there, keyed by registry id. Every public method builds on one of two
 * walkers: one visits the eight surrounding blocks, the other the four side neighbors minus one
 * excluded face. Each walker wraps a neighbor in a StorageAccess, preferring an item handler
 * capability over a vanilla Container. Check methods count first and compare, while consume and
 * insert methods change the neighbors in walk order. Template resolution lets deployable template
 * items replace part of a material requirement and returns a plan that is later consumed.
 */
package com.cyvitra.compactmachines.world.item;

import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

public final class AdjacentItemStorage {
    private AdjacentItemStorage() {
    }

    /**
     * Sums counts across every storage among the eight surrounding blocks, so twenty iron in one
     * chest and five in another give iron 25. A null level yields an empty map, and the
     * LinkedHashMap keeps ids in first-seen order.
     */
    public static Map<ResourceLocation, Integer> countHorizontalNeighbors(Level level, BlockPos corePos) {
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        if (level == null) {
            return counts;
        }

        forEachHorizontalNeighbor(level, corePos, access -> access.countInto(counts));
        return counts;
    }

    /**
     * True only if every required id has at least its count among the neighbors. An empty
     * requirement returns true without reading the level. With iron 10 required and 7 available,
     * the result is false.
     */
    public static boolean hasItems(Level level, BlockPos corePos, Map<ResourceLocation, Integer> required) {
        if (required.isEmpty()) {
            return true;
        }
        Map<ResourceLocation, Integer> available = countHorizontalNeighbors(level, corePos);
        for (Map.Entry<ResourceLocation, Integer> entry : required.entrySet()) {
            if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the shortfall per id, required minus available, keeping only positive gaps. With
     * iron 10 required and 7 available the result holds iron 3, and an empty map means the
     * requirement is met.
     */
    public static Map<ResourceLocation, Integer> missingItems(
            Level level,
            BlockPos corePos,
            Map<ResourceLocation, Integer> required
    ) {
        Map<ResourceLocation, Integer> available = countHorizontalNeighbors(level, corePos);
        Map<ResourceLocation, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> entry : required.entrySet()) {
            int missingCount = entry.getValue() - available.getOrDefault(entry.getKey(), 0);
            if (missingCount > 0) {
                missing.put(entry.getKey(), missingCount);
            }
        }
        return missing;
    }

    /**
     * Removes each required count from the neighbors in walk order without checking availability
     * first, so a short supply is drained to zero with no error.
     */
    public static void consumeItems(Level level, BlockPos corePos, Map<ResourceLocation, Integer> required) {
        if (level == null || required.isEmpty()) {
            return;
        }

        required.forEach((itemId, count) -> consumeItem(level, corePos, itemId, count));
    }

    /**
     * Pushes produced items into the neighbors and returns what did not fit, keyed by id. Null ids
     * and non-positive amounts are dropped without being reported. An id the item registry
     * resolves to air is returned whole.
     */
    public static Map<ResourceLocation, Integer> insertItems(
            Level level,
            BlockPos corePos,
            Map<ResourceLocation, Integer> produced
    ) {
        Map<ResourceLocation, Integer> remaining = new LinkedHashMap<>();
        if (level == null || produced.isEmpty()) {
            return remaining;
        }

        produced.forEach((itemId, amount) -> {
            if (itemId == null || amount <= 0) {
                return;
            }

            Item item = BuiltInRegistries.ITEM.get(itemId);
            if (item == Items.AIR) {
                remaining.put(itemId, amount);
                return;
            }

            int remainingAmount = amount;
            // Stacks are built no larger than the item's default max stack size, and never smaller
            // than 1. For example, 100 cobblestone with a limit of 64 goes out as 64, then 36.
            int stackLimit = Math.max(1, item.getDefaultMaxStackSize());
            while (remainingAmount > 0) {
                ItemStack stack = new ItemStack(item, Math.min(remainingAmount, stackLimit));
                ItemStack rest = insertStack(level, corePos, stack);
                int inserted = stack.getCount() - rest.getCount();
                // A stack that no neighbor accepts would repeat forever, so the loop stops and the
                // leftover is reported. Example: 64 offered and 40 fit leaves 60; the next stack
                // of 60 inserts 0, the loop breaks and 60 is returned.
                if (inserted <= 0) {
                    break;
                }
                remainingAmount -= inserted;
            }

            if (remainingAmount > 0) {
                remaining.put(itemId, remainingAmount);
            }
        });

        return remaining;
    }

    /**
     * Plans how a requirement is met when deployable template items near the core replace some
     * materials. It reads the neighbors but changes nothing. Example: iron 10 is required and a
     * dependency "gear" of count 2 costs iron 3 each, with one gear template available. Then
     * satisfied is 1 and iron drops to 7, and with 5 iron nearby, missing iron is 2.
     */
    public static TemplateMaterialResolution resolveTemplateMaterials(
            Level level,
            BlockPos corePos,
            Map<ResourceLocation, Integer> requiredMaterials,
            List<TrialTemplateData.TemplateDependency> templateDependencies
    ) {
        Map<ResourceLocation, Integer> availableMaterials = countHorizontalNeighbors(level, corePos);
        Map<String, Integer> availableTemplates = countDeployableTemplates(level, corePos);
        // Works on a copy so the caller's requirement map is not changed while reductions are
        // applied.
        Map<ResourceLocation, Integer> remainingMaterials = new LinkedHashMap<>(requiredMaterials);
        Map<String, Integer> consumedTemplates = new LinkedHashMap<>();

        // Each available deployable template replaces its materials in the requirement.
        for (TrialTemplateData.TemplateDependency dependency : templateDependencies) {
            if (dependency == null || dependency.key() == null || dependency.key().isBlank() || dependency.count() <= 0) {
                continue;
            }

            int availableTemplateCount = availableTemplates.getOrDefault(dependency.key(), 0);
            if (availableTemplateCount <= 0) {
                continue;
            }

            int satisfied = Math.min(availableTemplateCount, dependency.count());
            if (satisfied <= 0) {
                continue;
            }

            consumedTemplates.merge(dependency.key(), satisfied, Integer::sum);
            // Lowers the local template count so a later dependency with the same key cannot claim
            // templates already used.
            availableTemplates.put(dependency.key(), availableTemplateCount - satisfied);
            dependency.materials().forEach((materialId, amount) -> {
                // Each template used covers its per-unit material amount times the number
                // satisfied. A material not in the requirement, or one reduced to zero or below,
                // is removed rather than kept as a negative.
                int reducedAmount = remainingMaterials.getOrDefault(materialId, 0) - (amount * satisfied);
                if (reducedAmount <= 0) {
                    remainingMaterials.remove(materialId);
                } else {
                    remainingMaterials.put(materialId, reducedAmount);
                }
            });
        }

        Map<ResourceLocation, Integer> missingMaterials = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> entry : remainingMaterials.entrySet()) {
            int available = availableMaterials.getOrDefault(entry.getKey(), 0);
            int missing = entry.getValue() - available;
            if (missing > 0) {
                missingMaterials.put(entry.getKey(), missing);
            }
        }

        // The remaining materials are what consumption will later remove. The missing materials
        // are those remaining amounts minus what the neighbors hold.
        return new TemplateMaterialResolution(consumedTemplates, remainingMaterials, Map.of(), missingMaterials);
    }

    /**
     * True when the plan leaves no material short; only the materials map is checked.
     */
    public static boolean canSatisfyTemplateMaterials(
            Level level,
            BlockPos corePos,
            Map<ResourceLocation, Integer> requiredMaterials,
            List<TrialTemplateData.TemplateDependency> templateDependencies
    ) {
        return resolveTemplateMaterials(level, corePos, requiredMaterials, templateDependencies).missingMaterials().isEmpty();
    }

    /**
     * Applies a plan from resolveTemplateMaterials, templates first and then the reduced
     * materials. The neighbors are read again here, so if their contents changed since resolving,
     * removal takes whatever is present.
     */
    public static void consumeResolvedTemplateMaterials(
            Level level,
            BlockPos corePos,
            TemplateMaterialResolution resolution
    ) {
        if (level == null || resolution == null) {
            return;
        }

        consumeDeployableTemplates(level, corePos, resolution.consumedTemplates());
        consumeItems(level, corePos, resolution.remainingMaterials());
    }

    /**
     * Counts like countHorizontalNeighbors but only over the four side neighbors, skipping the one
     * on excludedFace. A null excludedFace matches no direction, so all four are counted.
     */
    public static Map<ResourceLocation, Integer> countHorizontalCardinalNeighborsExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace
    ) {
        Map<ResourceLocation, Integer> counts = new LinkedHashMap<>();
        if (level == null) {
            return counts;
        }

        forEachHorizontalCardinalNeighborExcept(
                level,
                corePos,
                excludedFace,
                access -> access.countInto(counts)
        );
        return counts;
    }

    /**
     * Same rule as hasItems, limited to the sides walked by
     * countHorizontalCardinalNeighborsExcept.
     */
    public static boolean hasItemsOnHorizontalCardinalSidesExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace,
            Map<ResourceLocation, Integer> required
    ) {
        if (required.isEmpty()) {
            return true;
        }

        Map<ResourceLocation, Integer> available = countHorizontalCardinalNeighborsExcept(level, corePos, excludedFace);
        for (Map.Entry<ResourceLocation, Integer> entry : required.entrySet()) {
            if (available.getOrDefault(entry.getKey(), 0) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same shortfall computation as missingItems, limited to the non-excluded sides.
     */
    public static Map<ResourceLocation, Integer> missingItemsOnHorizontalCardinalSidesExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace,
            Map<ResourceLocation, Integer> required
    ) {
        Map<ResourceLocation, Integer> available = countHorizontalCardinalNeighborsExcept(level, corePos, excludedFace);
        Map<ResourceLocation, Integer> missing = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Integer> entry : required.entrySet()) {
            int missingCount = entry.getValue() - available.getOrDefault(entry.getKey(), 0);
            if (missingCount > 0) {
                missing.put(entry.getKey(), missingCount);
            }
        }
        return missing;
    }

    /**
     * Removes from the non-excluded sides in walk order and, like consumeItems, drains whatever
     * exists when the supply is short.
     */
    public static void consumeItemsOnHorizontalCardinalSidesExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace,
            Map<ResourceLocation, Integer> required
    ) {
        if (level == null || required.isEmpty()) {
            return;
        }

        required.forEach((itemId, count) ->
                consumeItemOnHorizontalCardinalSidesExcept(level, corePos, excludedFace, itemId, count));
    }

    private static void consumeItem(Level level, BlockPos corePos, ResourceLocation itemId, int amount) {
        // The single-element array lets the lambda carry the count still to remove across
        // neighbors. Once it reaches zero, later neighbors are skipped.
        int[] remaining = {amount};
        forEachHorizontalNeighbor(level, corePos, access -> {
            if (remaining[0] > 0) {
                remaining[0] -= access.extract(itemId, remaining[0]);
            }
        });
    }

    private static void consumeItemOnHorizontalCardinalSidesExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace,
            ResourceLocation itemId,
            int amount
    ) {
        int[] remaining = {amount};
        forEachHorizontalCardinalNeighborExcept(level, corePos, excludedFace, access -> {
            if (remaining[0] > 0) {
                remaining[0] -= access.extract(itemId, remaining[0]);
            }
        });
    }

    private static ItemStack insertStack(Level level, BlockPos corePos, ItemStack stack) {
        // Works on a copy so the caller's stack keeps its count, which insertItems needs to
        // compute how many went in.
        ItemStack[] remaining = {stack.copy()};
        forEachHorizontalNeighbor(level, corePos, access -> {
            if (!remaining[0].isEmpty()) {
                remaining[0] = access.insert(remaining[0]);
            }
        });
        return remaining[0];
    }

    // Visits the eight blocks around the core on the same layer, diagonals included.
    private static void forEachHorizontalNeighbor(
            Level level,
            BlockPos corePos,
            java.util.function.Consumer<StorageAccess> consumer
    ) {
        // Walk order runs x from west to east and z from north to south within each column, which
        // fixes which neighbor is drained or filled first.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }

                BlockPos neighborPos = corePos.offset(dx, 0, dz);
                // A capability handler wins over Container, so a block exposing both is visited
                // once, through the handler.
                IItemHandler handler = findItemHandler(level, neighborPos, sideFacingOrigin(dx, dz));
                if (handler != null) {
                    consumer.accept(new HandlerAccess(handler));
                    continue;
                }
                if (level.getBlockEntity(neighborPos) instanceof Container container) {
                    consumer.accept(new ContainerAccess(container));
                }
            }
        }
    }

    private static void forEachHorizontalCardinalNeighborExcept(
            Level level,
            BlockPos corePos,
            Direction excludedFace,
            java.util.function.Consumer<StorageAccess> consumer
    ) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction == excludedFace) {
                continue;
            }

            BlockPos neighborPos = corePos.relative(direction);
            // Each side neighbor is queried on its face that points back at the core, the opposite
            // of the direction from the core to the neighbor.
            IItemHandler handler = findItemHandler(level, neighborPos, direction.getOpposite());
            if (handler != null) {
                consumer.accept(new HandlerAccess(handler));
                continue;
            }
            if (level.getBlockEntity(neighborPos) instanceof Container container) {
                consumer.accept(new ContainerAccess(container));
            }
        }
    }

    // Tries the preferred side first, then the unsided handler, then every side.
    private static IItemHandler findItemHandler(Level level, BlockPos pos, Direction neighborFacing) {
        if (neighborFacing != null) {
            IItemHandler sided = getItemHandler(level, pos, neighborFacing);
            if (sided != null) {
                return sided;
            }
        }

        IItemHandler unsided = getItemHandler(level, pos, null);
        if (unsided != null) {
            return unsided;
        }

        // The last fallback takes the first direction in Direction.values() order that offers a
        // handler, which can be a face that does not touch the core.
        for (Direction direction : Direction.values()) {
            IItemHandler sided = getItemHandler(level, pos, direction);
            if (sided != null) {
                return sided;
            }
        }
        return null;
    }

    // Face of the neighbor that points back at the core; null for diagonal neighbors.
    private static Direction sideFacingOrigin(int dx, int dz) {
        // Positive x is east, so the neighbor at dx 1 faces the core with its west face. Likewise
        // positive z is south, so dz 1 uses the north face.
        if (dx == 1 && dz == 0) {
            return Direction.WEST;
        }
        if (dx == -1 && dz == 0) {
            return Direction.EAST;
        }
        if (dx == 0 && dz == 1) {
            return Direction.NORTH;
        }
        if (dx == 0 && dz == -1) {
            return Direction.SOUTH;
        }
        return null;
    }

    // Looks up the item handler capability reflectively; any lookup failure yields null.
    private static IItemHandler getItemHandler(Level level, BlockPos pos, Direction side) {
        try {
            // The class, field and method are looked up by name on every call. An exception thrown
            // inside getCapability arrives wrapped as InvocationTargetException, a
            // ReflectiveOperationException, so it also becomes null.
            Class<?> capabilities = Class.forName("net.neoforged.neoforge.capabilities.Capabilities$ItemHandler");
            Object blockCapability = capabilities.getField("BLOCK").get(null);
            Object capability = level.getClass()
                    .getMethod(
                            "getCapability",
                            Class.forName("net.neoforged.neoforge.capabilities.BlockCapability"),
                            BlockPos.class,
                            Object.class
                    )
                    .invoke(level, blockCapability, pos, side);
            // A result that is not an IItemHandler, including null, counts as no handler.
            return capability instanceof IItemHandler itemHandler ? itemHandler : null;
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Gives callers a single view over either storage kind, so neither walkers nor callers need
     * type checks. The defaults accept no insertion and hide templates; both records override
     * them.
     */
    private interface StorageAccess {
        void countInto(Map<ResourceLocation, Integer> counts);

        int extract(ResourceLocation itemId, int amount);

        default ItemStack insert(ItemStack stack) {
            return stack;
        }

        default void countTemplatesInto(Map<String, Integer> counts) {
        }

        default int extractTemplate(String key, int amount) {
            return 0;
        }
    }

    /**
     * Uses the capability's extractItem and insertItem with simulate false, so each call changes
     * the storage immediately.
     */
    private record HandlerAccess(IItemHandler handler) implements StorageAccess {
        @Override
        public void countInto(Map<ResourceLocation, Integer> counts) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    // Empty slots are skipped, and stacks of the same item in several slots add up
                    // under one id.
                    counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
                }
            }
        }

        @Override
        public int extract(ResourceLocation itemId, int amount) {
            int remaining = amount;
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty() || !itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                    continue;
                }

                // Asks for no more than the slot holds and subtracts what the handler actually
                // returned, which can be less than requested.
                ItemStack extracted = handler.extractItem(slot, Math.min(remaining, stack.getCount()), false);
                remaining -= extracted.getCount();
            }
            return amount - remaining;
        }

        @Override
        public ItemStack insert(ItemStack stack) {
            ItemStack remaining = stack.copy();
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                // Offers the leftover slot by slot; each insertItem returns the part that slot
                // would not take.
                remaining = handler.insertItem(slot, remaining, false);
            }
            return remaining;
        }

        @Override
        public void countTemplatesInto(Map<String, Integer> counts) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // Only stacks that TrialTemplateData treats as factory-deployable templates count,
                // and stacks with a blank key are ignored.
                if (!TrialTemplateData.isFactoryDeployableTemplate(stack)) {
                    continue;
                }
                String key = TrialTemplateData.templateDependencyKey(stack);
                if (!key.isBlank()) {
                    counts.merge(key, stack.getCount(), Integer::sum);
                }
            }
        }

        @Override
        public int extractTemplate(String key, int amount) {
            int remaining = amount;
            for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!TrialTemplateData.isFactoryDeployableTemplate(stack)
                        || !key.equals(TrialTemplateData.templateDependencyKey(stack))) {
                    continue;
                }

                ItemStack extracted = handler.extractItem(slot, Math.min(remaining, stack.getCount()), false);
                remaining -= extracted.getCount();
            }
            return amount - remaining;
        }
    }

    /**
     * Edits the container's stacks in place, then either clears an emptied slot or marks the
     * container changed.
     */
    private record ContainerAccess(Container container) implements StorageAccess {
        @Override
        public void countInto(Map<ResourceLocation, Integer> counts) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty()) {
                    counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getCount(), Integer::sum);
                }
            }
        }

        @Override
        public int extract(ResourceLocation itemId, int amount) {
            int remaining = amount;
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !itemId.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) {
                    continue;
                }

                int extracted = Math.min(remaining, stack.getCount());
                // Shrinks the live stack held by the container. An emptied slot is set to EMPTY;
                // otherwise setChanged records the edit.
                stack.shrink(extracted);
                remaining -= extracted;
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                } else {
                    container.setChanged();
                }
            }
            return amount - remaining;
        }

        @Override
        public ItemStack insert(ItemStack stack) {
            return insertIntoContainer(container, stack);
        }

        @Override
        public void countTemplatesInto(Map<String, Integer> counts) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (!TrialTemplateData.isFactoryDeployableTemplate(stack)) {
                    continue;
                }
                String key = TrialTemplateData.templateDependencyKey(stack);
                if (!key.isBlank()) {
                    counts.merge(key, stack.getCount(), Integer::sum);
                }
            }
        }

        @Override
        public int extractTemplate(String key, int amount) {
            int remaining = amount;
            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (!TrialTemplateData.isFactoryDeployableTemplate(stack)
                        || !key.equals(TrialTemplateData.templateDependencyKey(stack))) {
                    continue;
                }

                int extracted = Math.min(remaining, stack.getCount());
                stack.shrink(extracted);
                remaining -= extracted;
                if (stack.isEmpty()) {
                    container.setItem(slot, ItemStack.EMPTY);
                } else {
                    container.setChanged();
                }
            }
            return amount - remaining;
        }
    }

    /**
     * Tallies template keys across all eight neighbors. A plain HashMap is enough because the
     * result is only read by key.
     */
    private static Map<String, Integer> countDeployableTemplates(Level level, BlockPos corePos) {
        Map<String, Integer> counts = new HashMap<>();
        if (level == null) {
            return counts;
        }

        forEachHorizontalNeighbor(level, corePos, access -> access.countTemplatesInto(counts));
        return counts;
    }

    /**
     * For each key, takes the planned count from the neighbors in walk order until it is met or
     * the neighbors run out.
     */
    private static void consumeDeployableTemplates(Level level, BlockPos corePos, Map<String, Integer> consumed) {
        if (level == null || consumed.isEmpty()) {
            return;
        }

        consumed.forEach((key, amount) -> {
            int[] remaining = {amount};
            forEachHorizontalNeighbor(level, corePos, access -> {
                if (remaining[0] > 0) {
                    remaining[0] -= access.extractTemplate(key, remaining[0]);
                }
            });
        });
    }

    /**
     * Goes slot by slot: an empty slot takes up to a full stack, and a matching partial stack is
     * topped up. Example: 50 offered, slot 0 holds 40 of the same item with max 64, so 24 are
     * added and 26 move on to later slots.
     */
    private static ItemStack insertIntoContainer(Container container, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < container.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack existing = container.getItem(slot);
            if (existing.isEmpty()) {
                if (container.canPlaceItem(slot, remaining)) {
                    // The slot is empty, so the only limit is the offered item's own max stack
                    // size.
                    int inserted = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    container.setItem(slot, remaining.copyWithCount(inserted));
                    remaining.shrink(inserted);
                    container.setChanged();
                }
                continue;
            }

            // Skips a slot holding a different item or components, a full stack, or one the
            // container refuses for this item.
            if (!ItemStack.isSameItemSameComponents(existing, remaining)
                    || existing.getCount() >= existing.getMaxStackSize()
                    || !container.canPlaceItem(slot, remaining)) {
                continue;
            }

            int inserted = Math.min(remaining.getCount(), existing.getMaxStackSize() - existing.getCount());
            existing.grow(inserted);
            remaining.shrink(inserted);
            container.setChanged();
        }
        return remaining;
    }

    /**
     * A plan from resolveTemplateMaterials: template keys with the counts to remove, materials
     * still needed after template reductions, and the materials still short after comparing with
     * the neighbors.
     */
    public record TemplateMaterialResolution(
            Map<String, Integer> consumedTemplates,
            Map<ResourceLocation, Integer> remainingMaterials,
            Map<String, Integer> missingTemplates,
            Map<ResourceLocation, Integer> missingMaterials
    ) {
    }
}
