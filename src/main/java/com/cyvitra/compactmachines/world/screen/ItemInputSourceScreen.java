/*
 * Client-side screen for a menu that sets an item rate. Six buttons step the rate down or up by
 * 60, 10 or 1, and two unit buttons pick per-minute or per-second mode. Each button only sends its
 * fixed id through handleInventoryButtonClick, and this screen never stores a rate itself. The
 * rate text, preview output and status message are read back from the menu on every frame. The
 * unit buttons' enabled state is refreshed in init and on every container tick, so the button for
 * the mode already in use is greyed out.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.ItemInputSourceMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ItemInputSourceScreen extends AbstractContainerScreen<ItemInputSourceMenu> {
    /**
     * Kept as fields so refreshUnitButtons can toggle their active flag after init; they are null
     * until init runs, which is why refreshUnitButtons checks them.
     */
    private Button unitPerMinuteButton;
    private Button unitPerSecondButton;

    public ItemInputSourceScreen(ItemInputSourceMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set before init runs, because the base init centres leftPos and topPos from imageWidth
        // and imageHeight.
        this.imageWidth = 176;
        this.imageHeight = 166;
    }

    @Override
    protected void init() {
        super.init();
        // Rate buttons are 26 px wide and placed 30 px apart, leaving a 4 px gap; the row at y 26
        // lowers the rate and the row at y 46 raises it.
        addRateButton("-60", this.leftPos + 48, this.topPos + 26, ItemInputSourceMenu.BUTTON_RATE_MINUS_60);
        addRateButton("-10", this.leftPos + 78, this.topPos + 26, ItemInputSourceMenu.BUTTON_RATE_MINUS_10);
        addRateButton("-1", this.leftPos + 108, this.topPos + 26, ItemInputSourceMenu.BUTTON_RATE_MINUS_1);
        addRateButton("+1", this.leftPos + 48, this.topPos + 46, ItemInputSourceMenu.BUTTON_RATE_PLUS_1);
        addRateButton("+10", this.leftPos + 78, this.topPos + 46, ItemInputSourceMenu.BUTTON_RATE_PLUS_10);
        addRateButton("+60", this.leftPos + 108, this.topPos + 46, ItemInputSourceMenu.BUTTON_RATE_PLUS_60);
        this.unitPerMinuteButton = addUnitButton("\u6bcf\u5206\u949f", this.leftPos + 138, this.topPos + 26, ItemInputSourceMenu.BUTTON_UNIT_PER_MINUTE);
        this.unitPerSecondButton = addUnitButton("\u6bcf\u79d2", this.leftPos + 138, this.topPos + 46, ItemInputSourceMenu.BUTTON_UNIT_PER_SECOND);
        // Called once here so both unit buttons show the right state on the first frame, before
        // any tick.
        refreshUnitButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Repeated each tick because the mode flag comes from the menu, and this screen never sets
        // it itself.
        refreshUnitButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the hovered slot's tooltip sits on top of widgets and
        // labels.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        // An outer dark frame, then a lighter panel inset by 4 px on each side.
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xFF4A5159);
        drawSlot(graphics, left + 16, top + 23);
        // Darker strip across the lower part of the panel, from y 83 to 165.
        graphics.fill(left + 7, top + 83, left + 169, top + 165, 0xFF2A2E33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        // Label coordinates here are panel-relative, because renderLabels runs with the pose
        // translated to leftPos and topPos.
        graphics.drawString(this.font, "\u901f\u7387: " + this.menu.getRateDisplayText(), 48, 18, 0xFFE6E6E6, false);

        ItemStack output = this.menu.getPreviewOutput();
        // An empty preview shows a fixed literal instead of an item name.
        String item = output.isEmpty() ? "\u7269\u54c1: \u65e0" : "\u7269\u54c1: " + TrialTemplateData.itemDisplayName(output);
        // Trimmed to 122 px so text starting at x 48 ends by x 170, inside the 176 px panel.
        graphics.drawString(this.font, trim(item, 122), 48, 68, 0xFFC7D2E0, false);
        if (!this.menu.getStatusMessage().isBlank()) {
            // Drawn only when the message has a non-whitespace character, cut to 160 px from x 8.
            graphics.drawString(this.font, trim(this.menu.getStatusMessage(), 160), 8, 80, 0xFFFFC857, false);
        }
    }

    private void addRateButton(String label, int x, int y, int action) {
        // The lambda captures action, so each button sends its own fixed id; the null checks skip
        // the click when there is no client game mode.
        addRenderableWidget(Button.builder(Component.literal(label), button -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action);
            }
        }).bounds(x, y, 26, 18).build());
    }

    /**
     * Same as addRateButton but 30 px wide, and it returns the button so init can keep it for
     * refreshUnitButtons.
     */
    private Button addUnitButton(String label, int x, int y, int action) {
        Button button = Button.builder(Component.literal(label), ignored -> {
            if (this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, action);
            }
        }).bounds(x, y, 30, 18).build();
        addRenderableWidget(button);
        return button;
    }

    private void refreshUnitButtons() {
        if (this.unitPerMinuteButton != null) {
            // The two flags are always opposite: in per-minute mode only the per-second button is
            // clickable, and the reverse.
            this.unitPerMinuteButton.active = !this.menu.isRatePerMinuteMode();
        }
        if (this.unitPerSecondButton != null) {
            this.unitPerSecondButton.active = this.menu.isRatePerMinuteMode();
        }
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        // The fill is 19 px square at (x, y); the 20 px outline starts one pixel up and left, so
        // it frames the top and left edges and overlaps the fill's last row and column.
        graphics.fill(x, y, x + 19, y + 19, 0xFF111316);
        graphics.renderOutline(x - 1, y - 1, 20, 20, 0xFF9AA4B2);
    }

    private String trim(String value, int width) {
        // Returns the longest prefix that fits in width pixels in this font, with no ellipsis
        // added.
        return this.font.plainSubstrByWidth(value, width);
    }
}
