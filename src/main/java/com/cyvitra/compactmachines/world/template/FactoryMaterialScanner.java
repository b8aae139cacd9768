/*
 * Builds a material bill for a room by visiting every block position in the inclusive bounds,
 * layer by layer in y, then z, then x. Each non-air block counts as one of its material item id,
 * unless it is factory infrastructure or its block id or material id is blacklisted. A block whose
 * entity exposes a template producer contributes its stored certified template's materials
 * instead, and that template is also recorded as a nested dependency. LinkedHashMap keeps both
 * result maps in first-encounter order. scan returns only the counts from scanDetailed.
 */
package com.cyvitra.compactmachines.world.template;

import com.cyvitra.compactmachines.GggCompactMachines;
import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerAccess;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class FactoryMaterialScanner {
    private FactoryMaterialScanner() {
    }

    public static Map<ResourceLocation, Integer> scan(Level level, RoomBounds bounds) {
        return scanDetailed(level, bounds).materials();
    }

    public static FactoryMaterialScanResult scanDetailed(Level level, RoomBounds bounds) {
        Map<ResourceLocation, Integer> materials = new LinkedHashMap<>();
        Map<String, TrialTemplateData.TemplateDependency> nestedTemplates = new LinkedHashMap<>();
        // A single mutable position is reused for every lookup, so no BlockPos is allocated per
        // block.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
                for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.isAir()) {
                        continue;
                    }

                    BlockEntity blockEntity = level.getBlockEntity(cursor);
                    // This check runs before the infrastructure check. Template producer blocks
                    // are also on the infrastructure list, so a producer whose entity exposes a
                    // template is expanded here rather than skipped there.
                    if (blockEntity instanceof TemplateProducerAccess producerAccess) {
                        mergeNestedProducerMaterials(blockEntity, producerAccess, materials, nestedTemplates);
                        continue;
                    }
                    if (isFactoryInfrastructure(state)) {
                        continue;
                    }

                    Block block = state.getBlock();
                    ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
                    // The material id can differ from the block's own id, either through a config
                    // override or because the block's item form is used.
                    ResourceLocation materialId = materialItemId(state, blockId);
                    if (materialId == null
                            || isBlacklisted(blockId)
                            || isBlacklisted(materialId)) {
                        continue;
                    }
                    // Adds one per block. For example, three stone blocks end as a count of 3.
                    materials.merge(materialId, 1, Integer::sum);
                }
            }
        }
        return new FactoryMaterialScanResult(materials, nestedTemplates);
    }

    private static void mergeNestedProducerMaterials(
            BlockEntity blockEntity,
            TemplateProducerAccess producerAccess,
            Map<ResourceLocation, Integer> materials,
            Map<String, TrialTemplateData.TemplateDependency> nestedTemplates
    ) {
        // Slot 0 of the producer's template container holds the template that gets expanded.
        ItemStack storedTemplate = producerAccess.getTemplateContainer().getItem(0);
        // An uncertified or missing template is only logged, so that producer adds nothing at all,
        // not even the producer block itself.
        if (!TrialTemplateData.isCertifiedTemplate(storedTemplate)) {
            GggCompactMachines.LOGGER.info(
                    "Template producer at {} has no certified template to expand.",
                    blockEntity.getBlockPos()
            );
            return;
        }

        Map<ResourceLocation, Integer> nestedMaterials = TrialTemplateData.materials(storedTemplate);
        // Nested counts are added onto any counts already collected for the same material id.
        nestedMaterials.forEach((materialId, count) -> materials.merge(materialId, count, Integer::sum));

        TrialTemplateData.TemplateDependency nestedDependency = TrialTemplateData.dependencyFromTemplate(storedTemplate);
        if (nestedDependency != null) {
            // Producers with the same dependency key combine into one entry. Counts are summed,
            // while the first entry's output id and materials are kept. For example, two producers
            // with one copy each of the same key yield a count of 2.
            nestedTemplates.merge(nestedDependency.key(), nestedDependency, (left, right) -> new TrialTemplateData.TemplateDependency(
                    left.key(),
                    left.outputItemId(),
                    left.count() + right.count(),
                    left.materials()));
        }

        GggCompactMachines.LOGGER.info(
                "Expanded nested template producer at {} into {} material types.",
                blockEntity.getBlockPos(),
                nestedMaterials.size()
        );
    }

    private static boolean isBlacklisted(ResourceLocation materialId) {
        // A null id is never blacklisted. The caller checks both the block id and the material id,
        // so either one can exclude a block.
        return materialId != null && GggCompactMachinesConfig.isMaterialBlacklisted(materialId.toString());
    }

    private static boolean isFactoryInfrastructure(BlockState state) {
        // Blocks listed here are skipped entirely. The stress producer entry is only consulted
        // when Create is loaded and that block is registered.
        return state.is(ModBlocks.INPUT_STAT.get())
                || state.is(ModBlocks.TEMPLATE_COPIER.get())
                || state.is(ModBlocks.TEMPLATE_DECONSTRUCTOR.get())
                || state.is(ModBlocks.TEMPLATE_PRODUCER.get())
                || (ModCompatFlags.CREATE_LOADED && ModBlocks.STRESS_TEMPLATE_PRODUCER != null && state.is(ModBlocks.STRESS_TEMPLATE_PRODUCER.get()))
                || state.is(ModBlocks.ITEM_TEMPLATE_MANAGER.get())
                || state.is(ModBlocks.ITEM_INPUT_SOURCE.get())
                || state.is(ModBlocks.ENERGY_INPUT_SOURCE.get());
    }

    private static ResourceLocation materialItemId(BlockState state, ResourceLocation blockId) {
        // A config override takes precedence over the block's own item.
        ResourceLocation override = ConfigDebugService.materialItemId(blockId);
        if (override != null) {
            return override;
        }

        Item item = state.getBlock().asItem();
        // A block with no item form maps to air. It returns null, and the caller skips it.
        if (item == Items.AIR) {
            return null;
        }
        return BuiltInRegistries.ITEM.getKey(item);
    }

    public record FactoryMaterialScanResult(
            Map<ResourceLocation, Integer> materials,
            Map<String, TrialTemplateData.TemplateDependency> nestedTemplates
    ) {
    }
}
