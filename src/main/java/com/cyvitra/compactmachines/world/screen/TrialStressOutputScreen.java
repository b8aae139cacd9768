/*
 * Client-side screen for the trial stress output menu. It lets the player choose one of three
 * speed presets and a rotation direction, and it shows a stress-versus-capacity bar. Each button
 * sends a fixed id constant from the menu through the game mode's inventory-button click, so the
 * server-side menu handles the change. The bar and labels read speed, direction, activity and
 * stress figures from the menu each frame.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.TrialStressOutputMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class TrialStressOutputScreen extends AbstractContainerScreen<TrialStressOutputMenu> {
    public TrialStressOutputScreen(TrialStressOutputMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 122;
        this.inventoryLabelY = this.imageHeight + 1000;
    }

    @Override
    protected void init() {
        // The buttons are added after super.init because super.init computes leftPos and topPos,
        // which their positions depend on. init runs again on resize, so the widgets are rebuilt
        // at the new position.
        super.init();
        // The preset buttons are 32 wide and sit 36 apart, leaving a 4-pixel gap between them.
        this.addPresetButton("64", this.leftPos + 10, this.topPos + 34, TrialStressOutputMenu.BUTTON_SET_64);
        this.addPresetButton("128", this.leftPos + 46, this.topPos + 34, TrialStressOutputMenu.BUTTON_SET_128);
        this.addPresetButton("256", this.leftPos + 82, this.topPos + 34, TrialStressOutputMenu.BUTTON_SET_256);
        this.addModeButton(Component.translatable("screen.ggg_moduleworks.forward"), this.leftPos + 10, this.topPos + 58, TrialStressOutputMenu.BUTTON_FORWARD, 54);
        this.addModeButton(Component.translatable("screen.ggg_moduleworks.reverse"), this.leftPos + 68, this.topPos + 58, TrialStressOutputMenu.BUTTON_REVERSE, 54);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xff203a3a);
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xff2f5454);
        graphics.fill(left + 132, top + 18, left + 166, top + 74, 0xff173030);
        graphics.renderOutline(left + 132, top + 18, 34, 56, 0xff8fdbdb);
        // Capacity is clamped to at least 1 so the division below never divides by zero. Stress is
        // clamped to 0..capacity so the bar never runs past its frame.
        int capacity = Math.max(1, this.menu.getDisplayedCapacity());
        int stress = Math.max(0, Math.min(capacity, this.menu.getDisplayedStress()));
        // The bar is scaled to 148 pixels. For example, stress 50 against capacity 200 gives 0.25
        // * 148 = 37 pixels, and a stress above capacity fills all 148.
        int barWidth = (int) Math.round((double) stress / capacity * 148.0D);
        graphics.fill(left + 10, top + 104, left + 160, top + 112, 0xff102020);
        if (barWidth > 0) {
            // The fill starts at left + 11, so a full bar ends at left + 159, just inside the
            // 150-wide outline. The colour test uses the unclamped values, so an overstressed
            // network shows a full bar in the alternate colour.
            graphics.fill(left + 11, top + 105, left + 11 + barWidth, top + 111,
                    this.menu.getDisplayedStress() <= this.menu.getDisplayedCapacity() ? 0xff61d9b8 : 0xffe36d6d);
        }
        graphics.renderOutline(left + 10, top + 104, 150, 8, 0xff9cecec);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xffffffff, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.speed", this.menu.getConfiguredSpeed()), 8, 16, 0xffe9ffff, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.direction",
                this.menu.isReversed()
                        ? Component.translatable("screen.ggg_moduleworks.reverse")
                        : Component.translatable("screen.ggg_moduleworks.forward")), 8, 25, 0xffd7f6f6, false);
        // A configured speed of zero or less reads as disabled before the active flag is checked.
        // The colour on the next line still follows isActiveNow alone.
        Component status = this.menu.getConfiguredSpeed() <= 0
                ? Component.translatable("screen.ggg_moduleworks.stress_disabled")
                : this.menu.isActiveNow()
                ? Component.translatable("screen.ggg_moduleworks.stress_active")
                : Component.translatable("screen.ggg_moduleworks.stress_waiting_trial");
        graphics.drawString(this.font, status, 8, 82, this.menu.isActiveNow() ? 0xff8af0b5 : 0xffe2d58a, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.stress_network",
                this.menu.getDisplayedStress(), this.menu.getDisplayedCapacity()), 8, 94, 0xffc7eaea, false);
    }

    private void addPresetButton(String label, int x, int y, int id) {
        // Preset labels are literal numbers, not translation keys.
        this.addRenderableWidget(Button.builder(Component.literal(label), button -> this.sendButton(id))
                .bounds(x, y, 32, 18)
                .build());
    }

    private void addModeButton(Component label, int x, int y, int id, int width) {
        this.addRenderableWidget(Button.builder(label, button -> this.sendButton(id))
                .bounds(x, y, width, 18)
                .build());
    }

    private void sendButton(int id) {
        // Both references are checked because the click can only be sent while a client and its
        // game mode exist; otherwise the press is ignored.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
        }
    }
}
