/*
 * Mod entry point that loads the config, then attaches each deferred register and event listener
 * to the mod bus during construction. Block entity capabilities are wired in registerCapabilities
 * and config debug setup runs in commonSetup; both fire later as bus events. Screens and block
 * entity renderers are wired through ClientEvents, and server trial handling through the game bus.
 * The constructor must finish these registrations before the registry events fire, since NeoForge
 * only accepts them during mod construction.
 */
package com.cyvitra.compactmachines;

import com.cyvitra.compactmachines.client.ClientEvents;
import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModCreativeTabs;
import com.cyvitra.compactmachines.registry.ModItems;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.registry.ModRecipeSerializers;
import com.cyvitra.compactmachines.world.trial.ServerTrialEvents;
import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(GggCompactMachines.MOD_ID)
public final class GggCompactMachines {
    public static final String MOD_ID = "ggg_moduleworks";
    /**
     * Shared logger used across the mod, including by ClientEvents when screen registration fails.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    public GggCompactMachines(IEventBus modEventBus, ModContainer modContainer) {
        // Runs before any deferred register is attached to the bus.
        GggCompactMachinesConfig.load();
        // Each deferred register only creates its entries when the matching registry event fires
        // on this bus, so the register calls here just subscribe.
        ModBlocks.BLOCKS.register(modEventBus);
        ModItems.ITEMS.register(modEventBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modEventBus);
        ModMenus.MENUS.register(modEventBus);
        ModRecipeSerializers.RECIPE_SERIALIZERS.register(modEventBus);
        ModCreativeTabs.CREATIVE_TABS.register(modEventBus);

        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(ClientEvents::registerScreens);
        modEventBus.addListener(ClientEvents::registerRenderers);
        // Registering the class, not an instance, subscribes its static event handlers to the game
        // bus rather than the mod bus.
        NeoForge.EVENT_BUS.register(ServerTrialEvents.class);

        LOGGER.info("GGG: ModuleWorks loaded");
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the call until after the parallel setup phase, running it on the main
        // thread.
        event.enqueueWork(ConfigDebugService::ensureInitialized);
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every lambda ignores the side argument, so each face of a block exposes the same
        // handler.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.INPUT_STAT.get(),
                (blockEntity, side) -> blockEntity.getAutomationItemHandler()
        );
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.TEMPLATE_PRODUCER.get(),
                (blockEntity, side) -> blockEntity.getOutputHandler()
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.TEMPLATE_PRODUCER.get(),
                (blockEntity, side) -> blockEntity.getEnergyStorage()
        );
        // This block entity type can be null, so its item and energy capabilities are only
        // registered when it exists.
        if (ModBlockEntities.STRESS_TEMPLATE_PRODUCER != null) {
            event.registerBlockEntity(
                    Capabilities.ItemHandler.BLOCK,
                    ModBlockEntities.STRESS_TEMPLATE_PRODUCER.get(),
                    (blockEntity, side) -> blockEntity.getOutputHandler()
            );
            event.registerBlockEntity(
                    Capabilities.EnergyStorage.BLOCK,
                    ModBlockEntities.STRESS_TEMPLATE_PRODUCER.get(),
                    (blockEntity, side) -> blockEntity.getEnergyStorage()
            );
        }
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.ITEM_INPUT_SOURCE.get(),
                (blockEntity, side) -> blockEntity.getOutputHandler()
        );
        event.registerBlockEntity(
                Capabilities.EnergyStorage.BLOCK,
                ModBlockEntities.ENERGY_INPUT_SOURCE.get(),
                (blockEntity, side) -> blockEntity.getSourceEnergy()
        );
    }
}
