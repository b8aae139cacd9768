/*
 * Client-side registration of menu screens and block entity renderers, driven by the two mod bus
 * listeners added in the mod constructor. Screens are not registered through the event's normal
 * method: the event's private registeredScreens map is read by reflection and filled with dynamic
 * proxies. Each proxy implements the game's nested screen constructor interface and forwards
 * create calls to ScreenConstructor, which picks the screen class from a ScreenKind value. The
 * stress template producer's screen and renderer are only registered when Create is loaded and its
 * registry entry is non-null.
 */
package com.cyvitra.compactmachines.client;

import com.cyvitra.compactmachines.GggCompactMachines;
import com.cyvitra.compactmachines.compat.ModCompatFlags;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.registry.ModMenus;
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
import com.cyvitra.compactmachines.world.screen.ConfigDebugScreen;
import com.cyvitra.compactmachines.world.screen.ConfigEditorScreen;
import com.cyvitra.compactmachines.world.screen.EnergyInputSourceScreen;
import com.cyvitra.compactmachines.world.screen.InputStatScreen;
import com.cyvitra.compactmachines.world.screen.ItemInputSourceScreen;
import com.cyvitra.compactmachines.world.screen.ItemTemplateManagerScreen;
import com.cyvitra.compactmachines.world.screen.TemplateCopierScreen;
import com.cyvitra.compactmachines.world.screen.TemplateDeconstructorScreen;
import com.cyvitra.compactmachines.world.screen.TemplateProducerScreen;
import com.cyvitra.compactmachines.world.screen.TrialStressOutputScreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class ClientEvents {
    private ClientEvents() {
    }

    public static void registerScreens(RegisterMenuScreensEvent event) {
        try {
            // The field is looked up by name on the event class, so a different field name makes
            // this throw and falls to the catch below.
            Field registeredScreensField = RegisterMenuScreensEvent.class.getDeclaredField("registeredScreens");
            registeredScreensField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<MenuType<?>, Object> registeredScreens = (Map<MenuType<?>, Object>) registeredScreensField.get(event);
            // The interface is loaded by its binary name, with $ marking the nested type, so it
            // can serve as the proxy's interface type.
            Class<?> screenConstructorClass = Class.forName("net.minecraft.client.gui.screens.MenuScreens$ScreenConstructor");

            // Map.put replaces any earlier entry for the same menu type instead of rejecting it.
            registeredScreens.put(ModMenus.INPUT_STAT.get(), screenConstructor(screenConstructorClass, ScreenKind.INPUT_STAT));
            registeredScreens.put(ModMenus.TEMPLATE_COPIER.get(), screenConstructor(screenConstructorClass, ScreenKind.TEMPLATE_COPIER));
            registeredScreens.put(ModMenus.TEMPLATE_DECONSTRUCTOR.get(), screenConstructor(screenConstructorClass, ScreenKind.TEMPLATE_DECONSTRUCTOR));
            registeredScreens.put(ModMenus.TEMPLATE_PRODUCER.get(), screenConstructor(screenConstructorClass, ScreenKind.TEMPLATE_PRODUCER));
            registeredScreens.put(ModMenus.ITEM_TEMPLATE_MANAGER.get(), screenConstructor(screenConstructorClass, ScreenKind.ITEM_TEMPLATE_MANAGER));
            registeredScreens.put(ModMenus.ITEM_INPUT_SOURCE.get(), screenConstructor(screenConstructorClass, ScreenKind.ITEM_INPUT_SOURCE));
            registeredScreens.put(ModMenus.ENERGY_INPUT_SOURCE.get(), screenConstructor(screenConstructorClass, ScreenKind.ENERGY_INPUT_SOURCE));
            registeredScreens.put(ModMenus.CONFIG_DEBUG.get(), screenConstructor(screenConstructorClass, ScreenKind.CONFIG_DEBUG));
            registeredScreens.put(ModMenus.CONFIG_EDITOR.get(), screenConstructor(screenConstructorClass, ScreenKind.CONFIG_EDITOR));
            // Both the Create flag and a non-null menu entry are required before the trial stress
            // screen is added.
            if (ModCompatFlags.CREATE_LOADED && ModMenus.TRIAL_STRESS_OUTPUT != null) {
                registeredScreens.put(ModMenus.TRIAL_STRESS_OUTPUT.get(), screenConstructor(screenConstructorClass, ScreenKind.TRIAL_STRESS_OUTPUT));
            }
        } catch (ReflectiveOperationException exception) {
            GggCompactMachines.LOGGER.error("Failed to register screens", exception);
        }
    }

    /**
     * One renderer class serves both producer block entity types, because TemplateProducerRenderer
     * accepts any block entity and checks for the producer interface itself.
     */
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.TEMPLATE_PRODUCER.get(), TemplateProducerRenderer::new);
        if (ModCompatFlags.CREATE_LOADED && ModBlockEntities.STRESS_TEMPLATE_PRODUCER != null) {
            event.registerBlockEntityRenderer(ModBlockEntities.STRESS_TEMPLATE_PRODUCER.get(), TemplateProducerRenderer::new);
        }
        event.registerBlockEntityRenderer(ModBlockEntities.ITEM_INPUT_SOURCE.get(), ItemInputSourceRenderer::new);
    }

    /**
     * One value per screen; createScreen maps each value to its screen class.
     */
    private enum ScreenKind {
        INPUT_STAT,
        TEMPLATE_COPIER,
        TEMPLATE_DECONSTRUCTOR,
        TEMPLATE_PRODUCER,
        ITEM_TEMPLATE_MANAGER,
        ITEM_INPUT_SOURCE,
        ENERGY_INPUT_SOURCE,
        CONFIG_DEBUG,
        CONFIG_EDITOR,
        TRIAL_STRESS_OUTPUT
    }

    /**
     * The proxy uses the interface's own class loader and implements only that one interface.
     */
    private static Object screenConstructor(Class<?> constructorType, ScreenKind kind) {
        return Proxy.newProxyInstance(
                constructorType.getClassLoader(),
                new Class<?>[] {constructorType},
                new ScreenConstructor(kind)
        );
    }

    /**
     * Stateless apart from its kind, so the same handler can answer any number of create calls.
     */
    private static final class ScreenConstructor implements InvocationHandler {
        private final ScreenKind kind;

        private ScreenConstructor(ScreenKind kind) {
            this.kind = kind;
        }

        /**
         * Calls are routed by method name alone; create receives menu, inventory and title in that
         * order. A default method, such as the one opening a screen from its packet, runs its own
         * body, which calls create through the proxy.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if ("create".equals(method.getName())) {
                return createScreen(args[0], args[1], args[2]);
            }
            if ("toString".equals(method.getName())) {
                return "GGG " + this.kind + " screen constructor";
            }
            if ("hashCode".equals(method.getName())) {
                // Identity hashing and reference equality make each proxy behave as a distinct
                // object when it is stored as a map value.
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(method.getName())) {
                return proxy == args[0];
            }
            // Any other abstract method of the interface returns null.
            return null;
        }

        /**
         * Casts follow the menu, inventory and title order that invoke passes; a menu of the wrong
         * type for this kind throws ClassCastException.
         */
        private Object createScreen(Object menu, Object inventory, Object title) {
            if (this.kind == ScreenKind.INPUT_STAT) {
                return new InputStatScreen((InputStatMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.TEMPLATE_PRODUCER) {
                return new TemplateProducerScreen((TemplateProducerMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.TEMPLATE_DECONSTRUCTOR) {
                return new TemplateDeconstructorScreen((TemplateDeconstructorMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.ITEM_TEMPLATE_MANAGER) {
                return new ItemTemplateManagerScreen((ItemTemplateManagerMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.ITEM_INPUT_SOURCE) {
                return new ItemInputSourceScreen((ItemInputSourceMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.ENERGY_INPUT_SOURCE) {
                return new EnergyInputSourceScreen((EnergyInputSourceMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.CONFIG_DEBUG) {
                return new ConfigDebugScreen((ConfigDebugMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.CONFIG_EDITOR) {
                return new ConfigEditorScreen((ConfigEditorMenu) menu, (Inventory) inventory, (Component) title);
            }
            if (this.kind == ScreenKind.TRIAL_STRESS_OUTPUT) {
                return new TrialStressOutputScreen((TrialStressOutputMenu) menu, (Inventory) inventory, (Component) title);
            }
            // Only TEMPLATE_COPIER reaches this line, because every other kind returns above.
            return new TemplateCopierScreen((TemplateCopierMenu) menu, (Inventory) inventory, (Component) title);
        }
    }
}
