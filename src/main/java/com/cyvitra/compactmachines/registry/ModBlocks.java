package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.compat.create.StressTemplateProducerBlock;
import com.cyvitra.compactmachines.compat.create.TrialStressOutputBlock;
import com.cyvitra.compactmachines.world.block.ConfigEditorBlock;
import com.cyvitra.compactmachines.world.block.EnergyInputSourceBlock;
import com.cyvitra.compactmachines.world.block.InputStatBlock;
import com.cyvitra.compactmachines.world.block.ItemInputSourceBlock;
import com.cyvitra.compactmachines.world.block.ItemTemplateManagerBlock;
import com.cyvitra.compactmachines.world.block.TemplateCopierBlock;
import com.cyvitra.compactmachines.world.block.TemplateDeconstructorBlock;
import com.cyvitra.compactmachines.world.block.TemplateProducerBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Block names equal the block entity and menu names, and ModItems names each block item after
 * its holder here.
 */
public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
        DeferredRegister.createBlocks("ggg_moduleworks");

    /**
     * The registry name matches the block entity name "input_stat_block", not the field name.
     */
    public static final DeferredBlock<InputStatBlock> INPUT_STAT =
        BLOCKS.registerBlock("input_stat_block", InputStatBlock::new, machineProperties());

    public static final DeferredBlock<TemplateCopierBlock> TEMPLATE_COPIER =
        BLOCKS.registerBlock("template_copier", TemplateCopierBlock::new, machineProperties());

    public static final DeferredBlock<TemplateDeconstructorBlock> TEMPLATE_DECONSTRUCTOR =
        BLOCKS.registerBlock("template_deconstructor", TemplateDeconstructorBlock::new, machineProperties());

    public static final DeferredBlock<TemplateProducerBlock> TEMPLATE_PRODUCER =
        BLOCKS.registerBlock("template_producer", TemplateProducerBlock::new, machineProperties());

    public static final DeferredBlock<ItemTemplateManagerBlock> ITEM_TEMPLATE_MANAGER =
        BLOCKS.registerBlock("item_template_manager", ItemTemplateManagerBlock::new, machineProperties());

    public static final DeferredBlock<ItemInputSourceBlock> ITEM_INPUT_SOURCE =
        BLOCKS.registerBlock("item_input_source", ItemInputSourceBlock::new, machineProperties());

    public static final DeferredBlock<EnergyInputSourceBlock> ENERGY_INPUT_SOURCE =
        BLOCKS.registerBlock("energy_input_source", EnergyInputSourceBlock::new, machineProperties());

    public static final DeferredBlock<ConfigEditorBlock> CONFIG_EDITOR =
        BLOCKS.registerBlock("config_editor", ConfigEditorBlock::new, machineProperties());

    /**
     * Registered only with Create; the field is null otherwise. It is typed as a plain Block so
     * that no caller's bytecode names the Create block class, which would load Create's classes
     * even when the field is null. The constructor reference is resolved only when it runs.
     */
    public static final DeferredBlock<Block> TRIAL_STRESS_OUTPUT =
        ModCompatFlags.CREATE_LOADED
            ? BLOCKS.registerBlock("trial_stress_output", TrialStressOutputBlock::new, machineProperties())
            : null;

    /**
     * The null rule and the plain Block type are the same as for TRIAL_STRESS_OUTPUT.
     */
    public static final DeferredBlock<Block> STRESS_TEMPLATE_PRODUCER =
        ModCompatFlags.CREATE_LOADED
            ? BLOCKS.registerBlock("stress_template_producer", StressTemplateProducerBlock::new, machineProperties())
            : null;

    private ModBlocks() {
    }

    /**
     * Every machine shares these properties: stone-like hardness, and a fresh copy per block.
     */
    private static BlockBehaviour.Properties machineProperties() {
        return BlockBehaviour.Properties.of().strength(3.0F);
    }
}
