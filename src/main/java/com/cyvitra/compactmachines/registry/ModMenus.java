/*
 * Registers the menu types behind the mod's screens under ggg_moduleworks. Each type is built with
 * NeoForge's IMenuTypeExtension.create, whose factory receives a window id, the player inventory
 * and an extra data buffer. This lets the opening side send extra data with the open request for
 * the client-side menu constructor to read. The trial stress output menu exists only when Create
 * is loaded.
 */
package com.cyvitra.compactmachines.registry;

import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.world.menu.ConfigDebugMenu;
import com.cyvitra.compactmachines.world.menu.ConfigEditorMenu;
import com.cyvitra.compactmachines.world.menu.EnergyInputSourceMenu;
import com.cyvitra.compactmachines.world.menu.InputStatMenu;
import com.cyvitra.compactmachines.world.menu.ItemInputSourceMenu;
import com.cyvitra.compactmachines.world.menu.ItemTemplateManagerMenu;
import com.cyvitra.compactmachines.world.menu.TemplateCopierMenu;
import com.cyvitra.compactmachines.world.menu.TemplateDeconstructorMenu;
import com.cyvitra.compactmachines.world.menu.TemplateProducerMenu;
import com.cyvitra.compactmachines.world.menu.TrialStressOutputMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS =
        DeferredRegister.create(Registries.MENU, "ggg_moduleworks");

    /**
     * Uses the same path, input_stat_block, as the matching block entity type. Menus and block
     * entities live in separate registries, so the shared path does not collide.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<InputStatMenu>> INPUT_STAT =
        MENUS.register("input_stat_block", () -> IMenuTypeExtension.create(InputStatMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TemplateCopierMenu>> TEMPLATE_COPIER =
        MENUS.register("template_copier", () -> IMenuTypeExtension.create(TemplateCopierMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TemplateDeconstructorMenu>> TEMPLATE_DECONSTRUCTOR =
        MENUS.register("template_deconstructor", () -> IMenuTypeExtension.create(TemplateDeconstructorMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<TemplateProducerMenu>> TEMPLATE_PRODUCER =
        MENUS.register("template_producer", () -> IMenuTypeExtension.create(TemplateProducerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ItemTemplateManagerMenu>> ITEM_TEMPLATE_MANAGER =
        MENUS.register("item_template_manager", () -> IMenuTypeExtension.create(ItemTemplateManagerMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ItemInputSourceMenu>> ITEM_INPUT_SOURCE =
        MENUS.register("item_input_source", () -> IMenuTypeExtension.create(ItemInputSourceMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<EnergyInputSourceMenu>> ENERGY_INPUT_SOURCE =
        MENUS.register("energy_input_source", () -> IMenuTypeExtension.create(EnergyInputSourceMenu::new));

    /**
     * Among the block entity registrations there is none named config_debug. This menu is
     * registered like the others and does not depend on Create.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<ConfigDebugMenu>> CONFIG_DEBUG =
        MENUS.register("config_debug", () -> IMenuTypeExtension.create(ConfigDebugMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<ConfigEditorMenu>> CONFIG_EDITOR =
        MENUS.register("config_editor", () -> IMenuTypeExtension.create(ConfigEditorMenu::new));

    /**
     * Null when Create is absent, so any code that binds a screen to it has to check for null
     * first.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TrialStressOutputMenu>> TRIAL_STRESS_OUTPUT =
        ModCompatFlags.CREATE_LOADED
            ? MENUS.register("trial_stress_output", () -> IMenuTypeExtension.create(TrialStressOutputMenu::new))
            : null;

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModMenus() {
    }
}
