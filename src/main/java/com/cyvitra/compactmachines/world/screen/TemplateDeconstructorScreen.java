/*
 * Client screen for taking a template apart. It has one template slot, a deconstruct button that
 * sends a single button id, and a read-only list of the template's materials. The list is rebuilt
 * from TrialTemplateData.materials on the menu's template every frame. It does not scroll, so only
 * its first six entries are shown. The menu's status message takes the line under the title.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.TemplateDeconstructorMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class TemplateDeconstructorScreen extends AbstractContainerScreen<TemplateDeconstructorMenu> {
    /**
     * Y of the first list row, 10 px below the template label at y 52.
     */
    private static final int LIST_TOP = 62;
    private static final int ROW_HEIGHT = 18;

    public TemplateDeconstructorScreen(TemplateDeconstructorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        // The 256 px height fits the list box above the lower band that starts at y 173.
        this.imageHeight = 256;
        // The player inventory label sits below the six list rows, 12 px above the inventory slots.
        this.inventoryLabelY = 162;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable("screen.ggg_moduleworks.deconstruct_template"), button -> deconstruct())
                .bounds(this.leftPos + 108, this.topPos + 27, 52, 18)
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

        // The slot fill spans x 79 to 97, around the panel's middle at 88.
        drawSlot(graphics, left + 79, top + 27);

        // List background from y 52 to 169; six rows from y 62 in 18 px steps put the last one at
        // y 152.
        graphics.fill(left + 7, top + 52, left + 169, top + 169, 0xFF252A30);
        // Dark band from y 173 to 255, below the inventory label at y 162.
        graphics.fill(left + 7, top + 173, left + 169, top + 255, 0xFF2A2E33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFFE6E6E6, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.template"), 72, 52, 0xFFE6E6E6, false);

        List<Map.Entry<ResourceLocation, Integer>> entries = new ArrayList<>(TrialTemplateData.materials(this.menu.getTemplate()).entrySet());
        if (entries.isEmpty()) {
            // With no materials, a translated empty message replaces the rows.
            graphics.drawString(this.font, trim(Component.translatable("screen.ggg_moduleworks.deconstructor_empty").getString(), 158), 8, LIST_TOP, 0xFFC7D2E0, false);
        } else {
            int y = LIST_TOP;
            // Entries past the sixth are not drawn; a template with 9 materials shows its first
            // six.
            for (int index = 0; index < Math.min(entries.size(), 6); index++) {
                Map.Entry<ResourceLocation, Integer> entry = entries.get(index);
                // Each row is the item name followed by "x" and the count, cut to 158 px.
                String line = TrialTemplateData.itemDisplayName(entry.getKey()) + " x" + entry.getValue();
                graphics.drawString(this.font, trim(line, 158), 8, y, 0xFFE6E6E6, false);
                y += ROW_HEIGHT;
            }
        }

        if (!this.menu.getStatusMessage().isBlank()) {
            // Drawn only for non-blank messages, at y 18 just below the title.
            graphics.drawString(this.font, trim(this.menu.getStatusMessage(), 158), 8, 18, 0xFFFFC857, false);
        }
    }

    private void deconstruct() {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Only the button id is sent; nothing changes locally here.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TemplateDeconstructorMenu.BUTTON_DECONSTRUCT);
        }
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 19, y + 19, 0xFF111316);
        graphics.renderOutline(x - 1, y - 1, 20, 20, 0xFF9AA4B2);
    }

    private String trim(String value, int width) {
        return this.font.plainSubstrByWidth(value, width);
    }
}
