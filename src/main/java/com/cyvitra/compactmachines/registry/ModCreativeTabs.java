/*
 * Registers one creative tab that lists the mod's items in a fixed order. The Create-dependent
 * block items appear only when they were registered.
 */
package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.compat.ModCompatFlags;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "ggg_moduleworks");

    /**
     * The tab sits in the top row at column 0, takes its title from the itemGroup.ggg_moduleworks
     * translation key and uses the input stat block item as its icon. The icon and contents are
     * suppliers, so the item holders are read only when the tab is built.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
        CREATIVE_TABS.register("main", () -> CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0)
            .title(Component.translatable("itemGroup.ggg_moduleworks"))
            .icon(ModItems.INPUT_STAT::toStack)
            .displayItems((parameters, output) -> {
                // The order of the accept calls is the order items appear in the tab.
                output.accept(ModItems.INPUT_STAT.get());
                output.accept(ModItems.TEMPLATE_COPIER.get());
                output.accept(ModItems.TEMPLATE_DECONSTRUCTOR.get());
                output.accept(ModItems.TEMPLATE_PRODUCER.get());
                output.accept(ModItems.ITEM_TEMPLATE_MANAGER.get());
                output.accept(ModItems.ITEM_INPUT_SOURCE.get());
                output.accept(ModItems.ENERGY_INPUT_SOURCE.get());
                output.accept(ModItems.CONFIG_EDITOR.get());
                // Checks both the flag and null because the holder is null whenever Create is
                // absent, and calling get on it would throw.
                if (ModCompatFlags.CREATE_LOADED && ModItems.TRIAL_STRESS_OUTPUT != null) {
                    output.accept(ModItems.TRIAL_STRESS_OUTPUT.get());
                }
                if (ModCompatFlags.CREATE_LOADED && ModItems.STRESS_TEMPLATE_PRODUCER != null) {
                    output.accept(ModItems.STRESS_TEMPLATE_PRODUCER.get());
                }
                output.accept(ModItems.FACTORY_MASTER_TEMPLATE.get());
                output.accept(ModItems.FACTORY_DEPLOYABLE_TEMPLATE.get());
                output.accept(ModItems.CERTIFIED_ITEM_TEMPLATE.get());
                output.accept(ModItems.CONFIG_DEBUGGER.get());
            })
            .build());

    private ModCreativeTabs() {
    }
}
