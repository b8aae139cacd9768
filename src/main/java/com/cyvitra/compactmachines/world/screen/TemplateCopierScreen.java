/*
 * Client screen for copying a certified template. It shows the certified and output slots, a name
 * box, a copy button, and a scrollable list of the materials the template needs, each coloured by
 * whether enough is available. The list is rebuilt from TrialTemplateData.materials on the menu's
 * certified template on each call. For that reason the scroll offset is clamped against the
 * current count in both mouseScrolled and containerTick. Copying first sends the typed name as a
 * series of button clicks and then the copy id, so the name clicks go out ahead of the copy click.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.TemplateCopierMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class TemplateCopierScreen extends AbstractContainerScreen<TemplateCopierMenu> {
    /**
     * Y of the first list row's text; the list background starts 13 px above it.
     */
    private static final int LIST_TOP = 74;
    private static final int LIST_HEIGHT = 126;
    /**
     * Y of the hotbar row, used to place the dark band behind it.
     */
    private static final int HOTBAR_TOP = 226;
    private static final int ROW_HEIGHT = 18;
    /**
     * Seven rows of 18 px make 126 px, the same as LIST_HEIGHT.
     */
    private static final int VISIBLE_ROWS = 7;

    private EditBox nameBox;
    /**
     * Index of the first material shown, kept between 0 and the entry count minus VISIBLE_ROWS.
     */
    private int scrollOffset;

    public TemplateCopierScreen(TemplateCopierMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 250;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void init() {
        super.init();
        this.nameBox = new EditBox(this.font, this.leftPos + 76, this.topPos + 18, 70, 18,
                Component.translatable("screen.ggg_moduleworks.template_name"));
        // The box allows 32 characters; sendNameToServer further caps the encoded name at 48
        // bytes.
        this.nameBox.setMaxLength(32);
        this.nameBox.setBordered(true);
        addRenderableWidget(this.nameBox);

        addRenderableWidget(Button.builder(Component.translatable("screen.ggg_moduleworks.copy_template"), button -> copyTemplate())
                .bounds(this.leftPos + 76, this.topPos + 38, 70, 18)
                .build());
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box takes input, every key but Escape is its own, so the inventory and
        // hotbar keys type there instead of closing the screen or moving items.
        if (keyCode != 256 && (this.nameBox.keyPressed(keyCode, scanCode, modifiers) || this.nameBox.canConsumeInput())) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // With 10 materials maxOffset is 3; with 7 or fewer it is 0, so the offset resets and the
        // scroll still counts as handled.
        int maxOffset = Math.max(0, materialEntries().size() - VISIBLE_ROWS);
        if (maxOffset <= 0) {
            this.scrollOffset = 0;
            return true;
        }

        // Moves one row per wheel event whatever the delta size, and a positive deltaY (up) lowers
        // the offset; from offset 3 with maxOffset 3, scrolling down stays at 3.
        this.scrollOffset = Mth.clamp(this.scrollOffset - (int) Math.signum(deltaY), 0, maxOffset);
        return true;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The entry count follows the menu's current template, so an offset left from a longer
        // list is pulled back here even without scrolling.
        int maxOffset = Math.max(0, materialEntries().size() - VISIBLE_ROWS);
        if (this.scrollOffset > maxOffset) {
            this.scrollOffset = maxOffset;
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xFF4A5159);

        drawSlot(graphics, left + 16, top + 18);
        drawSlot(graphics, left + 153, top + 18);

        int listLeft = left + 7;
        // The box begins 13 px above the first row and is LIST_HEIGHT plus 16 px tall.
        int listTop = top + LIST_TOP - 13;
        graphics.fill(listLeft, listTop, listLeft + 162, listTop + LIST_HEIGHT + 16, 0xFF252A30);
        graphics.renderOutline(listLeft, listTop, 162, LIST_HEIGHT + 16, 0xFF1B1F24);

        // Two dark bands: y 207 to 220 behind the status line at y 210, and y 225 to 245 behind
        // the hotbar.
        graphics.fill(left + 7, top + 207, left + 169, top + HOTBAR_TOP - 6, 0xFF2A2E33);
        graphics.fill(left + 7, top + HOTBAR_TOP - 1, left + 169, top + HOTBAR_TOP + 19, 0xFF2A2E33);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.certified"), 9, 38, 0xFFE6E6E6, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.output"), 148, 38, 0xFFE6E6E6, false);
        graphics.drawString(this.font, Component.translatable("screen.ggg_moduleworks.materials"), 8, 62, 0xFFE6E6E6, false);

        // Drawn from renderLabels, so the list uses panel-relative coordinates.
        drawMaterialList(graphics);

        if (!this.menu.getStatusMessage().isBlank()) {
            graphics.drawString(this.font, trim(this.menu.getStatusMessage(), 158), 9, 210, 0xFFFFC857, false);
        }
    }

    private void drawMaterialList(GuiGraphics graphics) {
        List<Map.Entry<ResourceLocation, Integer>> entries = materialEntries();
        if (entries.isEmpty()) {
            // With no entries, the menu's required type count picks which of the two fixed
            // messages is shown.
            String empty = this.menu.getRequiredMaterialTypes() > 0
                    ? "\u6750\u6599\u6e05\u5355\u540c\u6b65\u4e2d..."
                    : "\u653e\u5165\u8ba4\u8bc1\u6a21\u677f\u540e\u663e\u793a\u6750\u6599";
            graphics.drawString(this.font, trim(empty, 142), 10, LIST_TOP, 0xFFC7D2E0, false);
            // The scrollbar is still drawn, so an empty list shows the full-length bar.
            drawScrollbar(graphics, entries.size());
            return;
        }

        int y = LIST_TOP;
        // At most seven rows from scrollOffset are drawn; with 10 entries and offset 3, indexes 3
        // to 9.
        for (int index = this.scrollOffset; index < Math.min(entries.size(), this.scrollOffset + VISIBLE_ROWS); index++) {
            Map.Entry<ResourceLocation, Integer> entry = entries.get(index);
            // The available count is looked up by absolute list index, so the menu's counts must
            // follow the same order as this list.
            int available = this.menu.getAvailableForMaterialIndex(index);
            int required = entry.getValue();
            boolean enough = available >= required;

            // The icon is at x 8, 3 px above the text; ids that don't resolve render as an empty
            // stack via stackFor.
            graphics.renderItem(stackFor(entry.getKey()), 8, y - 3);
            // Green once available reaches required, red otherwise; 5/8 is red, 8/8 is green.
            int color = enough ? 0xFF78D27A : 0xFFFF6B6B;
            String line = TrialTemplateData.itemDisplayName(entry.getKey()) + " " + available + "/" + required;
            graphics.drawString(this.font, trim(line, 128), 28, y, color, false);
            y += ROW_HEIGHT;
        }
        drawScrollbar(graphics, entries.size());
    }

    private void drawScrollbar(GuiGraphics graphics, int totalRows) {
        // The bar occupies panel x 162 to 166, inside the list box that ends at x 169.
        int x = 162;
        int y = LIST_TOP;
        int height = LIST_HEIGHT;
        graphics.fill(x, y, x + 4, y + height, 0xFF15191E);
        int maxOffset = Math.max(0, totalRows - VISIBLE_ROWS);
        if (maxOffset <= 0) {
            // When everything fits, a full-height inner bar replaces the movable thumb.
            graphics.fill(x + 1, y + 1, x + 3, y + height - 1, 0xFF4D5863);
            return;
        }

        // Thumb height is the visible share of the track, at least 16 px; 10 rows give 126 × 7 /
        // 10 = 88 px and a travel of 38, so offset 3 of 3 puts the thumb at y + 38.
        int thumbHeight = Math.max(16, height * VISIBLE_ROWS / totalRows);
        int thumbTravel = height - thumbHeight;
        int thumbY = y + (thumbTravel * this.scrollOffset / maxOffset);
        graphics.fill(x + 1, thumbY, x + 3, thumbY + thumbHeight, 0xFFB8C3D1);
    }

    private List<Map.Entry<ResourceLocation, Integer>> materialEntries() {
        // The entry set is copied into a new ArrayList so rows can be read by index; this runs on
        // every call, including every frame, and the order is whatever the returned map gives.
        return new ArrayList<>(TrialTemplateData.materials(this.menu.getCertifiedTemplate()).entrySet());
    }

    private static ItemStack stackFor(ResourceLocation id) {
        Item item = BuiltInRegistries.ITEM.get(id);
        // An id with no registered item resolves to air and is shown as an empty stack.
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private void copyTemplate() {
        if (this.minecraft == null || this.minecraft.gameMode == null) {
            return;
        }
        // The name is sent before BUTTON_COPY, so all its clicks precede the copy click.
        sendNameToServer();
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TemplateCopierMenu.BUTTON_COPY);
    }

    // The name is streamed as UTF-8 bytes, each split into two nibbles sent as button ids 16..31.
    private void sendNameToServer() {
        if (this.minecraft == null || this.minecraft.gameMode == null || this.nameBox == null) {
            return;
        }
        // Each send starts with the clear id before any bytes, so an empty name sends only that
        // one click.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TemplateCopierMenu.BUTTON_NAME_CLEAR);
        byte[] bytes = this.nameBox.getValue().trim().getBytes(StandardCharsets.UTF_8);
        // Caps the name at 48 bytes; 20 three-byte characters give 60 bytes, and byte 48 starts a
        // character, so the cut stays at 48 and keeps 16 characters.
        int length = Math.min(bytes.length, 48);
        // The cut steps back over continuation bytes, so it never splits a character.
        while (length < bytes.length && (bytes[length] & 0xC0) == 0x80) {
            length--;
        }
        // Each byte costs two clicks, so a 48-byte name sends 97 clicks including the clear.
        for (int i = 0; i < length; i++) {
            int value = bytes[i] & 0xFF;
            // The high nibble goes first, then the low one; byte 0x41 sends base + 4 and then base
            // + 1.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TemplateCopierMenu.BUTTON_NAME_NIBBLE_BASE + ((value >> 4) & 0xF));
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, TemplateCopierMenu.BUTTON_NAME_NIBBLE_BASE + (value & 0xF));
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
