// Stand-in for FML's mod loading (host not served): constructs a mod on its own bus and posts the
// start-up events in the host's order, client ones included (one JVM holds client and server).
package net.neoforged.fml;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Bootstrap;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

public final class ModLoader {
    private static boolean createLoaded;

    private ModLoader() {
    }

    /**
     * Loads one mod class: its bus, its constructor (IEventBus, ModContainer), the registry events
     * (blocks, items, then the rest), capabilities, common setup with its enqueued work, menu
     * screens and block entity renderers. Returns the mod's bus.
     */
    public static IEventBus load(Class<?> modClass) {
        Bootstrap.bootStrap();
        // Create, when present, is loaded by the host before the mods beside it.
        if (!createLoaded && ModList.get().isLoaded("create")) {
            createLoaded = true;
            try {
                load(Class.forName("com.simibubi.create.Create"));
            } catch (ClassNotFoundException exception) {
                throw new IllegalStateException("Create is listed but its mod class is missing", exception);
            }
        }
        String modId = modClass.getAnnotation(Mod.class).value();
        ModList.get().add(modId, "1.0.0");
        IModInfo info = ModList.get().getMods().stream().filter(mod -> mod.getModId().equals(modId)).findFirst().orElseThrow();
        IEventBus modBus = BusBuilder.builder().build();
        try {
            modClass.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, new ModContainer(info));
        } catch (InvocationTargetException exception) {
            throw new IllegalStateException("Mod " + modId + " failed to construct", exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Mod " + modId + " has no (IEventBus, ModContainer) constructor", exception);
        }
        for (Registry<?> registry : BuiltInRegistries.IN_ORDER) {
            modBus.post(new RegisterEvent(registry));
        }
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new FMLCommonSetupEvent()).runEnqueuedWork();
        modBus.post(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        return modBus;
    }
}
