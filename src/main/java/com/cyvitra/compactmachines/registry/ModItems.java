/*
 * Declares the mod's items under ggg_moduleworks. These are plain block items for the blocks in
 * ModBlocks, two of which exist only when Create is loaded, plus four single-stack items with
 * their own classes. Item.Properties objects are built at class load, but the items themselves are
 * created only when the deferred register fires.
 */
package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.world.item.CertifiedItemTemplateItem;
import com.cyvitra.compactmachines.world.item.CertifiedTrialTemplateItem;
import com.cyvitra.compactmachines.world.item.ConfigDebugItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("ggg_moduleworks");

    /**
     * registerSimpleBlockItem takes its id from the block holder, so each block item shares its
     * block's name and places that block.
     */
    public static final DeferredItem<BlockItem> INPUT_STAT =
        ITEMS.registerSimpleBlockItem(ModBlocks.INPUT_STAT, new Item.Properties());

    public static final DeferredItem<BlockItem> TEMPLATE_COPIER =
        ITEMS.registerSimpleBlockItem(ModBlocks.TEMPLATE_COPIER, new Item.Properties());

    public static final DeferredItem<BlockItem> TEMPLATE_DECONSTRUCTOR =
        ITEMS.registerSimpleBlockItem(ModBlocks.TEMPLATE_DECONSTRUCTOR, new Item.Properties());

    public static final DeferredItem<BlockItem> TEMPLATE_PRODUCER =
        ITEMS.registerSimpleBlockItem(ModBlocks.TEMPLATE_PRODUCER, new Item.Properties());

    public static final DeferredItem<BlockItem> ITEM_TEMPLATE_MANAGER =
        ITEMS.registerSimpleBlockItem(ModBlocks.ITEM_TEMPLATE_MANAGER, new Item.Properties());

    public static final DeferredItem<BlockItem> ITEM_INPUT_SOURCE =
        ITEMS.registerSimpleBlockItem(ModBlocks.ITEM_INPUT_SOURCE, new Item.Properties());

    public static final DeferredItem<BlockItem> ENERGY_INPUT_SOURCE =
        ITEMS.registerSimpleBlockItem(ModBlocks.ENERGY_INPUT_SOURCE, new Item.Properties());

    public static final DeferredItem<BlockItem> CONFIG_EDITOR =
        ITEMS.registerSimpleBlockItem(ModBlocks.CONFIG_EDITOR, new Item.Properties());

    /**
     * Null when Create is absent; ModCreativeTabs checks for null before using it.
     */
    public static final DeferredItem<BlockItem> TRIAL_STRESS_OUTPUT =
        ModCompatFlags.CREATE_LOADED
            ? ITEMS.registerSimpleBlockItem(ModBlocks.TRIAL_STRESS_OUTPUT, new Item.Properties())
            : null;

    /**
     * Same Create gate: null unless Create is loaded.
     */
    public static final DeferredItem<BlockItem> STRESS_TEMPLATE_PRODUCER =
        ModCompatFlags.CREATE_LOADED
            ? ITEMS.registerSimpleBlockItem(ModBlocks.STRESS_TEMPLATE_PRODUCER, new Item.Properties())
            : null;

    /**
     * Two distinct ids share CertifiedTrialTemplateItem. stacksTo(1) caps every stack of these
     * template items at one.
     */
    public static final DeferredItem<Item> FACTORY_MASTER_TEMPLATE =
        ITEMS.register("factory_master_template", () -> new CertifiedTrialTemplateItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> FACTORY_DEPLOYABLE_TEMPLATE =
        ITEMS.register("factory_deployable_template", () -> new CertifiedTrialTemplateItem(new Item.Properties().stacksTo(1)));

    /**
     * The item template class is separate from the trial template class used for the two factory
     * templates.
     */
    public static final DeferredItem<Item> CERTIFIED_ITEM_TEMPLATE =
        ITEMS.register("certified_item_template", () -> new CertifiedItemTemplateItem(new Item.Properties().stacksTo(1)));

    public static final DeferredItem<Item> CONFIG_DEBUGGER =
        ITEMS.register("config_debugger", () -> new ConfigDebugItem(new Item.Properties().stacksTo(1)));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModItems() {
    }
}
