/*
 * Lets players drag item ingredients out of JEI onto one fixed slot area in each of two screens.
 * JEI reads the plugin id, then calls registerGuiHandlers, which attaches one ghost handler per
 * screen class. Dropping an item on a target makes the client send an ordinary menu button click
 * whose id carries the item's numeric registry id, so the server-side menu learns the choice
 * without a custom packet.
 */
package com.cyvitra.compactmachines.integration.jei;

import com.cyvitra.compactmachines.world.menu.ConfigEditorMenu;
import com.cyvitra.compactmachines.world.menu.ItemTemplateManagerMenu;
import com.cyvitra.compactmachines.world.screen.ConfigEditorScreen;
import com.cyvitra.compactmachines.world.screen.ItemTemplateManagerScreen;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public class GggJeiPlugin implements IModPlugin {
    @Override
    public ResourceLocation getPluginUid() {
        // JEI keys plugins by this uid, so it has to stay distinct from other plugins' ids.
        return ResourceLocation.fromNamespaceAndPath("ggg_moduleworks", "jei");
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGhostIngredientHandler(ItemTemplateManagerScreen.class, new ItemTemplateManagerGhostHandler());
        registration.addGhostIngredientHandler(ConfigEditorScreen.class, new ConfigEditorGhostHandler());
    }

    /**
     * doStart is ignored. Any ingredient without a non-empty item stack gets no targets, so only
     * items can be dropped here.
     */
    private static final class ItemTemplateManagerGhostHandler implements IGhostIngredientHandler<ItemTemplateManagerScreen> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(ItemTemplateManagerScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
            Optional<ItemStack> stack = ingredient.getItemStack();
            if (stack.isEmpty() || stack.get().isEmpty()) {
                return List.of();
            }

            return List.of(new Target<>() {
                @Override
                public Rect2i getArea() {
                    // Offsets are relative to the GUI's top-left corner, so the target follows the
                    // window. For example, with guiLeft 100 and guiTop 50 the area covers x 134 to
                    // 153 and y 77 to 96.
                    return new Rect2i(screen.getGuiLeft() + 34, screen.getGuiTop() + 27, 20, 20);
                }

                @Override
                public void accept(I ingredient) {
                    Minecraft minecraft = Minecraft.getInstance();
                    // Without a game mode there is no level or server connection, so the drop is
                    // ignored.
                    if (minecraft.gameMode == null) {
                        return;
                    }
                    // Uses the stack captured when the targets were built, not the accept
                    // argument. A raw registry id only means the same item where both sides share
                    // the item registry ordering.
                    int itemId = BuiltInRegistries.ITEM.getId(stack.get().getItem());
                    // The dropped item is sent to the server as a menu button id offset by 100000
                    minecraft.gameMode.handleInventoryButtonClick(
                        screen.getMenu().containerId,
                        ItemTemplateManagerMenu.BUTTON_GHOST_ITEM_BASE + itemId
                    );
                }
            });
        }

        /**
         * Targets keep no state beyond the captured stack, so nothing needs clearing when a drag
         * ends.
         */
        @Override
        public void onComplete() {
        }
    }

    /**
     * Same flow as the template manager handler, with the target at offset 18, 26 and the config
     * editor's base constant.
     */
    private static final class ConfigEditorGhostHandler implements IGhostIngredientHandler<ConfigEditorScreen> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(ConfigEditorScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
            Optional<ItemStack> stack = ingredient.getItemStack();
            if (stack.isEmpty() || stack.get().isEmpty()) {
                return List.of();
            }

            return List.of(new Target<>() {
                @Override
                public Rect2i getArea() {
                    return new Rect2i(screen.getGuiLeft() + 18, screen.getGuiTop() + 26, 20, 20);
                }

                @Override
                public void accept(I ingredient) {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft.gameMode == null) {
                        return;
                    }
                    int itemId = BuiltInRegistries.ITEM.getId(stack.get().getItem());
                    // The dropped item is sent to the server as a menu button id offset by 100000
                    minecraft.gameMode.handleInventoryButtonClick(
                        screen.getMenu().containerId,
                        ConfigEditorMenu.BUTTON_GHOST_ITEM_BASE + itemId
                    );
                }
            });
        }

        @Override
        public void onComplete() {
        }
    }
}
