/*
 * Client screen for editing per-item settings: the player picks a sample item in a ghost slot and
 * flips six per-column flags. The screen itself never changes the menu. Every click becomes a menu
 * button id sent through the game mode, and the screen only reads back the menu's synced state:
 * the selected preview, the item id, the status message, and each column's availability and
 * enabled flag. The toggle buttons carry no text. init places them, containerTick refreshes
 * whether each is active, and renderLabels paints each label and current state over its button at
 * the same relative position.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.world.menu.ConfigEditorMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class ConfigEditorScreen extends AbstractContainerScreen<ConfigEditorMenu> {
    /**
     * Offsets are relative to the panel's top-left corner. Buttons add leftPos and topPos to them,
     * while renderLabels draws in panel space that is already translated, so the same numbers line
     * up on screen.
     */
    private static final int SLOT_X = 18;
    private static final int SLOT_Y = 26;
    private static final int INFO_X = 44;
    private static final int TOGGLE_X = 18;
    private static final int TOGGLE_START_Y = 58;
    private static final int TOGGLE_WIDTH = 140;
    private static final int TOGGLE_HEIGHT = 18;
    /**
     * Colors are ARGB with full alpha. They mark the unavailable, enabled and disabled states in
     * drawToggleRow.
     */
    private static final int LABEL_COLOR = 0xFFE6E6E6;
    private static final int ENABLED_COLOR = 0xFF78D27A;
    private static final int DISABLED_COLOR = 0xFFFF6B6B;
    private static final int UNAVAILABLE_COLOR = 0xFF7A7F87;

    /**
     * These are kept only so refreshButtons can update their active state, and they stay null
     * until init runs.
     */
    private Button spaceOnlyButton;
    private Button simulationOnlyButton;
    private Button slowTickButton;
    private Button materialBlacklistButton;
    private Button warmupCleanupButton;
    private Button strongCleanupButton;

    public ConfigEditorScreen(ConfigEditorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 176;
        this.imageHeight = 184;
    }

    /**
     * Exposes the panel's screen-space origin to outside callers, which cannot reach the protected
     * leftPos and topPos fields.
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
        // Rows are 20 pixels apart with 18-pixel buttons, leaving a 2-pixel gap. These y values
        // must match the ones passed to drawToggleRow in renderLabels, or the text will drift off
        // its button.
        this.spaceOnlyButton = addToggleButton(TOGGLE_START_Y, ConfigEditorMenu.COLUMN_SPACE_ONLY);
        this.simulationOnlyButton = addToggleButton(TOGGLE_START_Y + 20, ConfigEditorMenu.COLUMN_SIMULATION_ONLY);
        this.slowTickButton = addToggleButton(TOGGLE_START_Y + 40, ConfigEditorMenu.COLUMN_SLOW_TICK);
        this.materialBlacklistButton = addToggleButton(TOGGLE_START_Y + 60, ConfigEditorMenu.COLUMN_MATERIAL_BLACKLIST);
        this.warmupCleanupButton = addToggleButton(TOGGLE_START_Y + 80, ConfigEditorMenu.COLUMN_WARMUP_CLEANUP);
        this.strongCleanupButton = addToggleButton(TOGGLE_START_Y + 100, ConfigEditorMenu.COLUMN_STRONG_CLEANUP);
        // Runs once right away so the buttons start with the right active state instead of waiting
        // for the first tick.
        refreshButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Availability is re-read every tick because the menu's values can change after the screen
        // opens.
        refreshButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        // Draws an outer frame, a lighter inset 4 pixels in, and two darker panels for the item
        // info and the toggle area.
        graphics.fill(left, top, left + imageWidth, top + imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + imageWidth - 4, top + imageHeight - 4, 0xFF4A5159);
        graphics.fill(left + 8, top + 22, left + imageWidth - 8, top + 70, 0xFF2A2E33);
        graphics.fill(left + 8, top + 84, left + imageWidth - 8, top + imageHeight - 8, 0xFF2A2E33);

        drawSlot(graphics, left + SLOT_X, top + SLOT_Y);
        // The ghost preview is drawn only while the cursor carries nothing. The black fill at 0x66
        // alpha then dims it so it reads as a reference rather than a real stack.
        if (menu.getCarried().isEmpty()) {
            ItemStack preview = menu.getSelectedPreview();
            if (!preview.isEmpty()) {
                graphics.renderItem(preview, left + SLOT_X + 2, top + SLOT_Y + 2);
                graphics.fill(left + SLOT_X + 1, top + SLOT_Y + 1, left + SLOT_X + 19, top + SLOT_Y + 19, 0x66000000);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFFFFFFF, false);
        ItemStack selected = menu.getSelectedPreview();
        if (!selected.isEmpty()) {
            // The name and the id are each cut to INFO_X + 72 = 116 pixels. The id line is skipped
            // when the menu has no id, even if a preview exists.
            graphics.drawString(this.font, trim(TrialTemplateData.itemDisplayName(selected), INFO_X + 72), INFO_X, 28, 0xFFFFFFFF, false);
            if (menu.getSelectedItemId() != null) {
                graphics.drawString(this.font, trim(menu.getSelectedItemId().toString(), INFO_X + 72), INFO_X, 40, 0xFFB8C0CC, false);
            }
        }
        // A blank or whitespace-only message draws nothing. Otherwise the message is cut to 160
        // pixels at y 18.
        if (!menu.getStatusMessage().isBlank()) {
            graphics.drawString(this.font, trim(menu.getStatusMessage(), 160), 8, 18, 0xFFFFC857, false);
        }
        // Each row uses the same y as its button in init, so the painted text sits inside the
        // button.
        drawToggleRow(graphics, "空间可用", TOGGLE_START_Y, ConfigEditorMenu.COLUMN_SPACE_ONLY);
        drawToggleRow(graphics, "可做模拟产物", TOGGLE_START_Y + 20, ConfigEditorMenu.COLUMN_SIMULATION_ONLY);
        drawToggleRow(graphics, "建造态减速", TOGGLE_START_Y + 40, ConfigEditorMenu.COLUMN_SLOW_TICK);
        drawToggleRow(graphics, "材料黑名单", TOGGLE_START_Y + 60, ConfigEditorMenu.COLUMN_MATERIAL_BLACKLIST);
        drawToggleRow(graphics, "暖机清理", TOGGLE_START_Y + 80, ConfigEditorMenu.COLUMN_WARMUP_CLEANUP);
        drawToggleRow(graphics, "强清理", TOGGLE_START_Y + 100, ConfigEditorMenu.COLUMN_STRONG_CLEANUP);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only clicks inside the 19x19 sample square are intercepted, and only when a game mode
        // exists to send them. All other clicks fall through to normal container handling.
        if (isInsideSampleSlot(mouseX, mouseY) && minecraft != null && minecraft.gameMode != null) {
            if (button == 0) {
                ItemStack carried = menu.getCarried();
                if (!carried.isEmpty()) {
                    // The carried item's numeric registry id is added to BUTTON_GHOST_ITEM_BASE,
                    // so a single button-click packet names the item, and no slot click happens. A
                    // left click with an empty cursor falls through to super.
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ConfigEditorMenu.BUTTON_GHOST_ITEM_BASE + BuiltInRegistries.ITEM.getId(carried.getItem()));
                    return true;
                }
            }
            if (button == 1) {
                // A right click clears the selection whether or not an item is carried.
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ConfigEditorMenu.BUTTON_CLEAR_SELECTION);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Normal slot tooltips render first. Over the sample square, the selected item's tooltip
        // or a usage hint is then drawn.
        super.renderTooltip(graphics, mouseX, mouseY);
        if (isInsideSampleSlot(mouseX, mouseY)) {
            ItemStack preview = menu.getSelectedPreview();
            if (!preview.isEmpty()) {
                graphics.renderTooltip(this.font,
                        TrialTemplateData.itemDisplayComponent(preview),
                        mouseX, mouseY);
            } else {
                graphics.renderTooltip(this.font, Component.literal("左键拿着物品点这里，或从 JEI 拖入；右键清空选择"), mouseX, mouseY);
            }
        }
    }

    /**
     * The button starts with an empty message. Its press callback ignores the button and sends
     * only the captured column.
     */
    private Button addToggleButton(int yOffset, int column) {
        Button button = Button.builder(Component.empty(), pressedButton -> toggle(column))
                .bounds(leftPos + TOGGLE_X, topPos + yOffset, TOGGLE_WIDTH, TOGGLE_HEIGHT)
                .build();
        addRenderableWidget(button);
        return button;
    }

    /**
     * Indices 0 to 5 are passed in the same button order as in init.
     */
    private void refreshButtons() {
        refreshButton(spaceOnlyButton, 0);
        refreshButton(simulationOnlyButton, 1);
        refreshButton(slowTickButton, 2);
        refreshButton(materialBlacklistButton, 3);
        refreshButton(warmupCleanupButton, 4);
        refreshButton(strongCleanupButton, 5);
    }

    private void refreshButton(Button button, int column) {
        if (button == null) {
            return;
        }
        // Only the active flag follows the menu. The message is reset to empty so the painted row
        // text stays the only visible label.
        button.active = menu.isColumnAvailable(column);
        button.setMessage(Component.empty());
    }

    private void toggle(int column) {
        // Sends BUTTON_TOGGLE_BASE + column. The state drawn in drawToggleRow changes only once
        // the menu's synced data reflects the toggle.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, ConfigEditorMenu.BUTTON_TOGGLE_BASE + column);
        }
    }

    /**
     * A half-open square in screen coordinates. With SLOT_X of 18, x runs from leftPos+18 up to
     * but not including leftPos+37, matching drawSlot's fill.
     */
    private boolean isInsideSampleSlot(double mouseX, double mouseY) {
        return mouseX >= leftPos + SLOT_X
                && mouseX < leftPos + SLOT_X + 19
                && mouseY >= topPos + SLOT_Y
                && mouseY < topPos + SLOT_Y + 19;
    }

    private void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 19, y + 19, 0xFF111316);
        // The outline starts one pixel up and left of the dark fill.
        graphics.renderOutline(x - 1, y - 1, 20, 20, 0xFF9AA4B2);
    }

    private void drawToggleRow(GuiGraphics graphics, String label, int y, int column) {
        int textY = y + 5;
        // The label gets TOGGLE_WIDTH - 56 = 84 pixels, leaving room for the state text on the
        // right.
        graphics.drawString(this.font, trim(label, TOGGLE_WIDTH - 56), TOGGLE_X + 6, textY, LABEL_COLOR, false);
        String value;
        int color;
        // Unavailability is checked before the enabled flag, so an unavailable column shows grey
        // even if its flag is set.
        if (!menu.isColumnAvailable(column)) {
            value = "不可配置";
            color = UNAVAILABLE_COLOR;
        } else if (menu.isColumnEnabled(column)) {
            value = "已加入";
            color = ENABLED_COLOR;
        } else {
            value = "未加入";
            color = DISABLED_COLOR;
        }
        int width = this.font.width(value);
        // Right-aligned so the text ends at TOGGLE_X + TOGGLE_WIDTH - 8 = 150, which is 8 pixels
        // inside the button's right edge.
        graphics.drawString(this.font, value, TOGGLE_X + TOGGLE_WIDTH - 8 - width, textY, color, false);
    }

    /**
     * Keeps the longest prefix that fits the pixel width, with no ellipsis added.
     */
    private String trim(String text, int width) {
        return this.font.plainSubstrByWidth(text, width);
    }
}
