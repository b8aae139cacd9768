/*
 * Client screen for an energy source's output rate and buffer. Six buttons send fixed adjust ids
 * through the game mode. The screen never changes the rate itself; it only reads the menu's synced
 * rate, buffered energy, capacity and status message, and shows the buffer as a vertical fill
 * gauge.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.EnergyInputSourceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class EnergyInputSourceScreen extends AbstractContainerScreen<EnergyInputSourceMenu> {
    public EnergyInputSourceScreen(EnergyInputSourceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 96;
        this.inventoryLabelY = imageHeight + 1000;
    }

    @Override
    protected void init() {
        super.init();
        // Two rows of 26x18 buttons, decrements above and increments below, with left edges 30
        // pixels apart.
        addAdjustButton("-1K", leftPos + 24, topPos + 24, EnergyInputSourceMenu.BUTTON_MINUS_1000);
        addAdjustButton("-100", leftPos + 54, topPos + 24, EnergyInputSourceMenu.BUTTON_MINUS_100);
        addAdjustButton("-1", leftPos + 84, topPos + 24, EnergyInputSourceMenu.BUTTON_MINUS_1);
        addAdjustButton("+1", leftPos + 24, topPos + 46, EnergyInputSourceMenu.BUTTON_PLUS_1);
        addAdjustButton("+100", leftPos + 54, topPos + 46, EnergyInputSourceMenu.BUTTON_PLUS_100);
        addAdjustButton("+1K", leftPos + 84, topPos + 46, EnergyInputSourceMenu.BUTTON_PLUS_1000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        graphics.fill(left, top, left + imageWidth, top + imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + imageWidth - 4, top + imageHeight - 4, 0xFF4A5159);
        graphics.fill(left + 127, top + 21, left + 161, top + 63, 0xFF111316);
        graphics.renderOutline(left + 127, top + 21, 34, 42, 0xFF9AA4B2);
        // Capacity is floored at 1 so the division can never be by zero. Energy is clamped into
        // 0..cap so the bar never leaves its box. The fraction is scaled to 38 pixels and rounded:
        // 500 of 1000 gives 19, and 1 of 1000 gives 0, so no bar is drawn.
        int cap = Math.max(1, menu.getBufferCapacity());
        int filled = (int) Math.round((double) Math.max(0, Math.min(cap, menu.getBufferedEnergy())) / cap * 38.0D);
        if (filled > 0) {
            // The bar grows upward from y 60. A wider fill with a narrower, lighter fill on top
            // forms a two-tone bar inside the 34x42 outline.
            graphics.fill(left + 130, top + 60 - filled, left + 158, top + 60, 0xFF66F2FF);
            graphics.fill(left + 132, top + 60 - filled, left + 156, top + 60, 0xFFB8FBFF);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        // The rate and buffer lines show the raw synced numbers, unclamped, unlike the gauge.
        graphics.drawString(this.font, "速率: " + menu.getOutputPerTick() + " FE/t", 8, 15, 0xFFE6E6E6, false);
        graphics.drawString(this.font, "缓存: " + menu.getBufferedEnergy() + " / " + menu.getBufferCapacity(), 8, 68, 0xFFC7D2E0, false);
        if (!menu.getStatusMessage().isBlank()) {
            graphics.drawString(this.font, trim(menu.getStatusMessage(), 160), 8, 80, 0xFF7EE6A2, false);
        }
    }

    private void addAdjustButton(String label, int x, int y, int action) {
        addRenderableWidget(Button.builder(Component.literal(label), button -> {
            // The id goes to the server-side menu through the container button-click packet.
            // Nothing is sent without a game mode.
            if (minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
            }
        }).bounds(x, y, 26, 18).build());
    }

    private String trim(String text, int width) {
        return this.font.plainSubstrByWidth(text, width);
    }
}
