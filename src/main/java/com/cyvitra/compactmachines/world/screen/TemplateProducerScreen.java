/*
 * Client-side screen for the template producer menu. It draws the panel from flat fills, then
 * writes up to five text lines from values the menu supplies: the preview output, the energy line
 * (only when a per-tick energy requirement is set), the stress line, the output rate and the input
 * status. Each line is cut to 160 pixels by trim, so long translations never spill past the
 * panel's right edge. The screen only reads from the menu and sends nothing back.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.TemplateProducerMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class TemplateProducerScreen extends AbstractContainerScreen<TemplateProducerMenu> {
    public TemplateProducerScreen(TemplateProducerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        // Placing the inventory label 1000 pixels below the panel puts it outside the drawn area,
        // so the default inventory caption does not show.
        this.inventoryLabelY = this.imageHeight + 1000;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing tooltips after super.render keeps them on top of the slots and labels that
        // super.render has just painted.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xff2f343a);
        // Inset by 4 on every side, leaving a 4-pixel border of the outer colour.
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xff4a5159);
        // Fills the 19x19 interior of the slot frame; the outline on the next line starts one
        // pixel further out at 78,26 and is 20 wide, so it frames this fill.
        graphics.fill(left + 79, top + 27, left + 98, top + 46, 0xff111316);
        graphics.renderOutline(left + 78, top + 26, 20, 20, 0xff9aa4b2);
        graphics.fill(left + 7, top + 83, left + 169, top + 165, 0xff2a2e33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xffffffff, false);
        // Label coordinates here are relative to the panel's top-left corner, because container
        // screens draw labels in that translated space.
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.template"), 72, 52, 0xffe6e6e6, false);

        ItemStack output = this.menu.getPreviewOutput();
        // An empty preview stack selects the "none" text instead of formatting an item name.
        Component outputText = output.isEmpty()
                ? Component.translatable("screen.ggg_moduleworks.template_producer.output_none")
                : Component.translatable("screen.ggg_moduleworks.template_producer.output", TrialTemplateData.itemDisplayComponent(output));
        graphics.drawString(this.font, trim(outputText.getString(), 160), 8, 18, 0xffe6e6e6, false);

        if (this.menu.getEnergyPerTickRequirement() > 0) {
            Component energyText = Component.translatable("screen.ggg_moduleworks.template_producer.energy",
                    this.menu.getEnergyPerTickRequirement(), this.menu.getStoredEnergy(), this.menu.getEnergyCapacity());
            graphics.drawString(this.font, trim(energyText.getString(), 160), 8, 34, 0xff7fdbff, false);
        }

        // The stress line also shows when the producer uses the stress network but has a
        // requirement of zero, so network load is still visible.
        if (this.menu.usesStressNetwork() || this.menu.getStressRequirement() > 0.0D) {
            Component stressText = Component.translatable("screen.ggg_moduleworks.template_producer.stress",
                    TrialTemplateData.formatDecimal(this.menu.getStressRequirement()),
                    this.menu.getDisplayedStress(),
                    this.menu.getDisplayedCapacity());
            graphics.drawString(this.font, trim(stressText.getString(), 160), 8, 46, 0xff8af0b5, false);
        }

        double rate = this.menu.getOutputPer20Ticks();
        // A rate of zero or less selects the "none" text; otherwise the per-20-tick and per-minute
        // rates are formatted together.
        Component rateText = rate > 0.0D
                ? Component.translatable("screen.ggg_moduleworks.template_producer.rate",
                TrialTemplateData.formatDecimal(rate),
                TrialTemplateData.formatDecimal(this.menu.getOutputPerMinute()))
                : Component.translatable("screen.ggg_moduleworks.template_producer.rate_none");
        graphics.drawString(this.font, trim(rateText.getString(), 160), 8, 62, 0xffc7d2e0, false);

        Component inputStatus = this.menu.getInputStatusText();
        // A blank status string draws nothing. Otherwise the colour depends on whether production
        // is blocked.
        if (!inputStatus.getString().isBlank()) {
            int color = this.menu.isProductionBlocked() ? 0xffff6b6b : 0xff78d27a;
            graphics.drawString(this.font, trim(inputStatus.getString(), 160), 8, 74, color, false);
        }
    }

    /**
     * plainSubstrByWidth keeps the longest prefix that fits in maxWidth pixels and cuts it with no
     * ellipsis.
     */
    private String trim(String text, int maxWidth) {
        return this.font.plainSubstrByWidth(text, maxWidth);
    }
}
