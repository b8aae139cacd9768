/*
 * Client screen for a template manager menu with a sample slot and an output slot. A left click on
 * the sample slot while holding an item sends that item's registry id packed into a button id. A
 * right click sends a clear id. Both clicks are consumed before normal slot handling, so the
 * carried stack stays on the cursor. The chosen item appears as a dimmed ghost preview with its
 * own tooltip. A certify button sends one more id, and the preview and status are read from the
 * menu on every frame.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.ItemTemplateManagerMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ItemTemplateManagerScreen extends AbstractContainerScreen<ItemTemplateManagerMenu> {
    public ItemTemplateManagerScreen(ItemTemplateManagerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // Moves the player inventory label up to y 72.
        this.inventoryLabelY = 72;
    }

    /**
     * Public accessors for leftPos and topPos, which the base class keeps protected.
     */
    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        super.init();
        // The button sits at (93, 28), between the sample slot at x 34 and the output slot at x
        // 133.
        addRenderableWidget(Button.builder(Component.translatable("screen.ggg_moduleworks.certify_item_template"), button -> certify())
                .bounds(this.leftPos + 93, this.topPos + 28, 34, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xFF4A5159);

        drawSlot(graphics, left + 34, top + 27);
        drawSlot(graphics, left + 133, top + 27);

        // The ghost preview is drawn only while nothing is on the cursor.
        if (this.menu.getCarried().isEmpty()) {
            ItemStack preview = this.menu.getSelectedPreview();
            if (!preview.isEmpty()) {
                // The item is drawn 2 px inside the slot fill, then a translucent black square
                // covers it, so the preview looks dimmed next to a real stack.
                graphics.renderItem(preview, left + 36, top + 29);
                graphics.fill(left + 35, top + 28, left + 53, top + 46, 0x66000000);
            }
        }
        graphics.fill(left + 7, top + 83, left + 169, top + 165, 0xFF2A2E33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE6E6E6, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.sample"), 30, 52, 0xFFE6E6E6, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.output"), 128, 52, 0xFFE6E6E6, false);
        if (!this.menu.getStatusMessage().isBlank()) {
            graphics.drawString(this.font, trim(this.menu.getStatusMessage(), 160), 8, 18, 0xFFFFC857, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The slot bounds are checked first; other clicks and the no-game-mode case fall through
        // to the normal handling at the end.
        if (isInsideSampleSlot(mouseX, mouseY) && this.minecraft != null && this.minecraft.gameMode != null) {
            // A left click with an empty cursor sends nothing and falls through to
            // super.mouseClicked.
            if (button == 0) {
                ItemStack carried = this.menu.getCarried();
                if (!carried.isEmpty()) {
                    // The carried item's registry id is encoded into the button id, offset by 100000.
                    this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, ItemTemplateManagerMenu.BUTTON_GHOST_ITEM_BASE + BuiltInRegistries.ITEM.getId(carried.getItem()));
                    // Returning true keeps super.mouseClicked from running, so the carried stack
                    // is not placed anywhere.
                    return true;
                }
            }
            if (button == 1) {
                // A right click clears the selection whatever is carried, including with an empty
                // cursor.
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, ItemTemplateManagerMenu.BUTTON_CLEAR_SELECTION);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // The base tooltip for real slot contents comes first; the preview tooltip is drawn after
        // it when hovering the sample slot.
        super.renderTooltip(graphics, mouseX, mouseY);
        if (isInsideSampleSlot(mouseX, mouseY)) {
            ItemStack preview = this.menu.getSelectedPreview();
            if (!preview.isEmpty()) {
                graphics.renderTooltip(this.font, TrialTemplateData.itemDisplayComponent(preview), mouseX, mouseY);
            }
        }
    }

    private void certify() {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, ItemTemplateManagerMenu.BUTTON_CERTIFY);
        }
    }

    private boolean isInsideSampleSlot(double mouseX, double mouseY) {
        // Matches drawSlot's 19 px fill from (34, 27) with exclusive upper edges, so a mouse at
        // leftPos + 53 is already outside; the one-pixel outline is not included.
        return mouseX >= this.leftPos + 34 && mouseX < this.leftPos + 53
                && mouseY >= this.topPos + 27 && mouseY < this.topPos + 46;
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 19, y + 19, 0xFF111316);
        graphics.renderOutline(x - 1, y - 1, 20, 20, 0xFF9AA4B2);
    }

    private String trim(String value, int width) {
        return this.font.plainSubstrByWidth(value, width);
    }
}
