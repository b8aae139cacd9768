/*
 * Registers the mod's block entity types under the ggg_moduleworks namespace, each bound to
 * exactly one block from ModBlocks. Each holder's supplier runs only when the deferred register
 * fires, so the ModBlocks holders are read then, not at class load. Every type goes through
 * createType, which reaches a non-public vanilla constructor through reflection and a dynamic
 * proxy. The two Create-dependent holders are null when Create is absent, so any caller has to
 * null-check them.
 */
package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.compat.create.StressTemplateProducerBlockEntity;
import com.cyvitra.compactmachines.compat.create.TrialStressOutputBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ConfigEditorBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.InputStatBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.ItemTemplateManagerBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateCopierBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateDeconstructorBlockEntity;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;
import com.mojang.datafixers.types.Type;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {
    /**
     * Nothing below is created until this register is attached to a mod event bus and the registry
     * event fires.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "ggg_moduleworks");

    /**
     * The path input_stat_block differs from the plain names of the others. Saved block entities
     * are matched by this id, so renaming it would stop existing ones from loading.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InputStatBlockEntity>> INPUT_STAT =
        BLOCK_ENTITIES.register("input_stat_block", ModBlockEntities::createInputStatType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TemplateCopierBlockEntity>> TEMPLATE_COPIER =
        BLOCK_ENTITIES.register("template_copier", ModBlockEntities::createTemplateCopierType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TemplateDeconstructorBlockEntity>> TEMPLATE_DECONSTRUCTOR =
        BLOCK_ENTITIES.register("template_deconstructor", ModBlockEntities::createTemplateDeconstructorType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TemplateProducerBlockEntity>> TEMPLATE_PRODUCER =
        BLOCK_ENTITIES.register("template_producer", ModBlockEntities::createTemplateProducerType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemTemplateManagerBlockEntity>> ITEM_TEMPLATE_MANAGER =
        BLOCK_ENTITIES.register("item_template_manager", ModBlockEntities::createItemTemplateManagerType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ItemInputSourceBlockEntity>> ITEM_INPUT_SOURCE =
        BLOCK_ENTITIES.register("item_input_source", ModBlockEntities::createItemInputSourceType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EnergyInputSourceBlockEntity>> ENERGY_INPUT_SOURCE =
        BLOCK_ENTITIES.register("energy_input_source", ModBlockEntities::createEnergyInputSourceType);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConfigEditorBlockEntity>> CONFIG_EDITOR =
        BLOCK_ENTITIES.register("config_editor", ModBlockEntities::createConfigEditorType);

    /**
     * Registered only when Create is loaded. Otherwise the field is null and nothing exists under
     * trial_stress_output.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TrialStressOutputBlockEntity>> TRIAL_STRESS_OUTPUT =
        ModCompatFlags.CREATE_LOADED
            ? BLOCK_ENTITIES.register("trial_stress_output", ModBlockEntities::createTrialStressOutputType)
            : null;

    /**
     * Gated on Create in the same way: null when Create is absent.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StressTemplateProducerBlockEntity>> STRESS_TEMPLATE_PRODUCER =
        ModCompatFlags.CREATE_LOADED
            ? BLOCK_ENTITIES.register("stress_template_producer", ModBlockEntities::createStressTemplateProducerType)
            : null;

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModBlockEntities() {
    }

    /**
     * Each create method passes a constructor reference, a single-block valid set and a label. The
     * label is used only as the supplier proxy's toString.
     */
    private static BlockEntityType<InputStatBlockEntity> createInputStatType() {
        return createType(
            InputStatBlockEntity::new,
            Set.of(ModBlocks.INPUT_STAT.get()),
            "GGG input stat block entity factory"
        );
    }

    private static BlockEntityType<TemplateCopierBlockEntity> createTemplateCopierType() {
        return createType(
            TemplateCopierBlockEntity::new,
            Set.of(ModBlocks.TEMPLATE_COPIER.get()),
            "GGG template copier block entity factory"
        );
    }

    private static BlockEntityType<TemplateDeconstructorBlockEntity> createTemplateDeconstructorType() {
        return createType(
            TemplateDeconstructorBlockEntity::new,
            Set.of(ModBlocks.TEMPLATE_DECONSTRUCTOR.get()),
            "GGG template deconstructor block entity factory"
        );
    }

    private static BlockEntityType<TemplateProducerBlockEntity> createTemplateProducerType() {
        return createType(
            TemplateProducerBlockEntity::new,
            Set.of(ModBlocks.TEMPLATE_PRODUCER.get()),
            "GGG template producer block entity factory"
        );
    }

    private static BlockEntityType<ItemTemplateManagerBlockEntity> createItemTemplateManagerType() {
        return createType(
            ItemTemplateManagerBlockEntity::new,
            Set.of(ModBlocks.ITEM_TEMPLATE_MANAGER.get()),
            "GGG item template manager block entity factory"
        );
    }

    private static BlockEntityType<ItemInputSourceBlockEntity> createItemInputSourceType() {
        return createType(
            ItemInputSourceBlockEntity::new,
            Set.of(ModBlocks.ITEM_INPUT_SOURCE.get()),
            "GGG item input source block entity factory"
        );
    }

    private static BlockEntityType<EnergyInputSourceBlockEntity> createEnergyInputSourceType() {
        return createType(
            EnergyInputSourceBlockEntity::new,
            Set.of(ModBlocks.ENERGY_INPUT_SOURCE.get()),
            "GGG energy input source block entity factory"
        );
    }

    private static BlockEntityType<ConfigEditorBlockEntity> createConfigEditorType() {
        return createType(
            ConfigEditorBlockEntity::new,
            Set.of(ModBlocks.CONFIG_EDITOR.get()),
            "GGG config editor block entity factory"
        );
    }

    /**
     * Reached only through the Create-gated holder, so it never runs when Create is absent.
     */
    private static BlockEntityType<TrialStressOutputBlockEntity> createTrialStressOutputType() {
        return createType(
            TrialStressOutputBlockEntity::new,
            Set.of(ModBlocks.TRIAL_STRESS_OUTPUT.get()),
            "GGG trial stress output block entity factory"
        );
    }

    private static BlockEntityType<StressTemplateProducerBlockEntity> createStressTemplateProducerType() {
        return createType(
            StressTemplateProducerBlockEntity::new,
            Set.of(ModBlocks.STRESS_TEMPLATE_PRODUCER.get()),
            "GGG stress template producer block entity factory"
        );
    }

    // Builds the type reflectively, backing the non-public supplier interface with a dynamic proxy
    private static <T extends BlockEntity> BlockEntityType<T> createType(Factory<T> factory, Set<Block> blocks, String toString) {
        // Finds the supplier interface by its binary name, so this string must match the runtime
        // class name. A mismatch throws ClassNotFoundException, which is wrapped below.
        try {
            Class<?> supplierClass = Class.forName("net.minecraft.world.level.block.entity.BlockEntityType$BlockEntitySupplier");
            // The proxy answers create by passing the position and state to the typed factory and
            // returns the label for toString. hashCode and equals use identity, so each supplier
            // equals only itself. Any other method returns null.
            Object supplier = Proxy.newProxyInstance(
                supplierClass.getClassLoader(),
                new Class<?>[] { supplierClass },
                (proxy, method, args) -> {
                    if ("create".equals(method.getName())) {
                        return factory.create((BlockPos) args[0], (BlockState) args[1]);
                    }
                    if ("toString".equals(method.getName())) {
                        return toString;
                    }
                    if ("hashCode".equals(method.getName())) {
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    return null;
                }
            );
            // Raw Constructor because BlockEntityType is generic. The result is an unchecked
            // conversion to BlockEntityType<T>, which holds because the proxy only returns
            // instances built by the factory.
            Constructor<BlockEntityType> constructor =
                BlockEntityType.class.getDeclaredConstructor(supplierClass, Set.class, Type.class);
            constructor.setAccessible(true);
            // The null data-fixer Type leaves this block entity type without a data fixer schema.
            return constructor.newInstance(supplier, blocks, null);
        } catch (ReflectiveOperationException exception) {
            // Any reflective failure propagates out of the holder's supplier as an unchecked
            // exception, so registration fails loudly rather than leaving the holder empty.
            throw new IllegalStateException("Failed to create block entity type", exception);
        }
    }

    /**
     * Mirrors the vanilla supplier's create signature, so constructor references can be typed
     * without naming the non-public interface.
     */
    @FunctionalInterface
    private interface Factory<T extends BlockEntity> {
        T create(BlockPos blockPos, BlockState blockState);
    }
}
