/*
 * Client screen for a paged debug table of item ids, showing one row per item and one flag cell
 * for each ConfigDebugService.Column value. Every shown value (namespaces, page, rows, and whether
 * a cell is available or enabled) is read from the menu each frame. Filter, namespace and page
 * buttons, and clicks on available cells, are all sent as container button ids through the game
 * mode. The menu decides their effect on the server. columnLeft gives the shared column geometry,
 * so grid lines, labels, hit tests and tooltips stay aligned.
 */
package com.cyvitra.compactmachines.world.screen;

import com.cyvitra.compactmachines.config.ConfigDebugService;
import com.cyvitra.compactmachines.world.menu.ConfigDebugMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ConfigDebugScreen extends AbstractContainerScreen<ConfigDebugMenu> {
    /**
     * Row pitch in pixels; row r starts at TABLE_TOP + r * 18 from the panel's top.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int TABLE_TOP = 48;
    /**
     * The item column spans from x = 8 to 142 inside the panel, and the flag cells start at its
     * right edge.
     */
    private static final int ITEM_COL_WIDTH = 134;
    /**
     * Width of each flag cell, for both hit tests and hover. Column c starts at 142 + 22c, so
     * column 2 starts at 186.
     */
    private static final int CELL_WIDTH = 22;
    private static final int HEADER_HEIGHT = 14;
    /**
     * Cached once so every loop shares the enum's declaration order, which also fixes each
     * column's position on screen.
     */
    private static final ConfigDebugService.Column[] COLUMNS = ConfigDebugService.Column.values();

    public ConfigDebugScreen(ConfigDebugMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 276;
        this.imageHeight = 284;
    }

    @Override
    protected void init() {
        super.init();

        // Each button sends only a menu constant. Filter state, namespace and page changes happen
        // in the menu, and the labels show them on later frames.
        this.addRenderableWidget(Button.builder(Component.literal("全部"), button -> clickButton(ConfigDebugMenu.FILTER_ALL))
                .bounds(this.leftPos + 8, this.topPos + 18, 40, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("未配置"), button -> clickButton(ConfigDebugMenu.FILTER_UNCONFIGURED))
                .bounds(this.leftPos + 52, this.topPos + 18, 52, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal("<"), button -> clickButton(ConfigDebugMenu.FILTER_NAMESPACE_PREV))
                .bounds(this.leftPos + 122, this.topPos + 18, 18, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), button -> clickButton(ConfigDebugMenu.FILTER_NAMESPACE_NEXT))
                .bounds(this.leftPos + 238, this.topPos + 18, 18, 18)
                .build());

        // The page buttons sit below the table at y = 256, inside the range of the lowest row that
        // mouseClicked skips when a button is under the cursor.
        this.addRenderableWidget(Button.builder(Component.literal("<"), button -> clickButton(ConfigDebugMenu.FILTER_PAGE_PREV))
                .bounds(this.leftPos + 8, this.topPos + 256, 18, 18)
                .build());
        this.addRenderableWidget(Button.builder(Component.literal(">"), button -> clickButton(ConfigDebugMenu.FILTER_PAGE_NEXT))
                .bounds(this.leftPos + 250, this.topPos + 256, 18, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after the normal render so they appear above widgets and labels.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderHover(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = this.leftPos;
        int top = this.topPos;

        // The outer fill and a second fill inset by 4 pixels form a frame around the panel.
        graphics.fill(left, top, left + this.imageWidth, top + this.imageHeight, 0xFF2F343A);
        graphics.fill(left + 4, top + 4, left + this.imageWidth - 4, top + this.imageHeight - 4, 0xFF4A5159);

        graphics.fill(left + 8, top + 44, left + this.imageWidth - 8, top + 44 + HEADER_HEIGHT, 0xFF252A30);
        // The table body runs from y = 48 to 252 and shares its outline with the header strip that
        // starts at y = 44.
        graphics.fill(left + 8, top + TABLE_TOP, left + this.imageWidth - 8, top + 252, 0xFF1F2429);
        graphics.renderOutline(left + 8, top + 44, this.imageWidth - 16, 208, 0xFF14181C);

        int itemRight = left + 8 + ITEM_COL_WIDTH;
        graphics.fill(itemRight, top + 44, itemRight + 1, top + 252, 0xFF14181C);
        for (int column = 0; column < COLUMNS.length; column++) {
            int columnLeft = columnLeft(column);
            graphics.fill(columnLeft, top + 44, columnLeft + 1, top + 252, 0xFF14181C);
        }
        // Uses <= to draw ROWS + 1 lines, so both the top and bottom edge of each row get a line.
        for (int row = 0; row <= ConfigDebugMenu.ROWS; row++) {
            int y = top + TABLE_TOP + row * ROW_HEIGHT;
            graphics.fill(left + 8, y, left + this.imageWidth - 8, y + 1, 0xFF14181C);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, which is why column positions below
        // subtract leftPos.
        graphics.drawString(this.font, this.title, 8, 6, 0xFFFFFFFF, false);

        List<String> namespaces = this.menu.availableNamespaces();
        // Clamps the synced index into the list's bounds. For example, index 5 with three
        // namespaces shows the third one, and a negative index shows the first.
        int namespaceIndex = Math.max(0, Math.min(this.menu.namespaceIndex(), namespaces.size() - 1));
        graphics.drawString(this.font, "模组: " + namespaces.get(namespaceIndex), 144, 24, 0xFFE6E6E6, false);

        graphics.drawString(this.font, this.menu.unconfiguredOnly() ? "当前: 未配置" : "当前: 全部", 8, 242, 0xFFC7D2E0, false);
        // The page is shown one-based, so a synced page 0 reads as page 1.
        graphics.drawString(this.font, "页 " + (this.menu.page() + 1) + "/" + this.menu.pageCount() + "  共 " + this.menu.totalEntries(), 164, 242, 0xFFC7D2E0, false);

        graphics.drawString(this.font, "物品", 12, 47, 0xFFFFFFFF, false);
        for (int column = 0; column < COLUMNS.length; column++) {
            graphics.drawString(this.font, headerText(COLUMNS[column]), columnLeft(column) - this.leftPos + 7, 47, 0xFFFFFFFF, false);
        }

        for (int row = 0; row < ConfigDebugMenu.ROWS; row++) {
            // Rows without an entry on the current page stay blank but keep their grid lines.
            if (!this.menu.rowPresent(row)) {
                continue;
            }

            int textY = TABLE_TOP + row * ROW_HEIGHT + 3;
            ItemStack stack = stackFor(this.menu.itemId(row));
            if (!stack.isEmpty()) {
                // Drawn one pixel above the text line; the icon is skipped for ids that have no
                // registered item.
                graphics.renderItem(stack, 12, textY - 1);
            }

            String name = TrialTemplateData.itemDisplayName(this.menu.itemId(row));
            // Unconfigured rows get a highlight colour, and all other rows get the normal text
            // colour.
            int nameColor = this.menu.rowUnconfigured(row) ? 0xFFFFD166 : 0xFFE6E6E6;
            // The name starts at x = 32 and is cut to 106 pixels, so it ends by x = 138, before
            // the item column's right edge at 142.
            graphics.drawString(this.font, trim(name, 106), 32, textY + 1, nameColor, false);

            for (int column = 0; column < COLUMNS.length; column++) {
                ConfigDebugService.Column tableColumn = COLUMNS[column];
                int x = columnLeft(column) - this.leftPos + 4;
                String label;
                int color;
                // Each cell shows one of three states: grey dash when the column does not apply to
                // the item, green check when enabled, red cross otherwise.
                if (!this.menu.isColumnAvailable(row, tableColumn)) {
                    label = "-";
                    color = 0xFF7A7F87;
                } else if (this.menu.isColumnEnabled(row, tableColumn)) {
                    label = "√";
                    color = 0xFF78D27A;
                } else {
                    label = "×";
                    color = 0xFFFF6B6B;
                }
                // x already has 4 added, so the mark sits 8 pixels into its 22-pixel cell.
                graphics.drawString(this.font, label, x + 4, textY + 1, color, false);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled, and only when a game mode exists to send them. A click on
        // a button is left to it: row 11 (246 to 264) reaches under the page buttons at 256.
        boolean onButton = this.children().stream().anyMatch(child -> child.isMouseOver(mouseX, mouseY));
        if (button == 0 && !onButton && this.minecraft != null && this.minecraft.gameMode != null) {
            for (int row = 0; row < ConfigDebugMenu.ROWS; row++) {
                if (!this.menu.rowPresent(row)) {
                    continue;
                }

                // Converts the row's panel-relative top to screen space to compare with the mouse
                // position.
                int rowTop = this.topPos + TABLE_TOP + row * ROW_HEIGHT;
                if (mouseY < rowTop || mouseY >= rowTop + ROW_HEIGHT) {
                    continue;
                }

                for (int column = 0; column < COLUMNS.length; column++) {
                    int cellLeft = columnLeft(column);
                    // Unavailable cells ignore clicks and fall through to the default handling.
                    // The first matching cell sends its toggle id and consumes the click.
                    if (mouseX >= cellLeft && mouseX < cellLeft + CELL_WIDTH && this.menu.isColumnAvailable(row, COLUMNS[column])) {
                        clickButton(ConfigDebugMenu.toggleButtonId(row, COLUMNS[column]));
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Shows at most one tooltip per frame and returns at the first match. The order is the icon
     * zone, then the name zone, then flag cells, then header cells.
     */
    private void renderHover(GuiGraphics graphics, int mouseX, int mouseY) {
        for (int row = 0; row < ConfigDebugMenu.ROWS; row++) {
            if (!this.menu.rowPresent(row)) {
                continue;
            }

            int rowTop = this.topPos + TABLE_TOP + row * ROW_HEIGHT;
            if (mouseY < rowTop || mouseY >= rowTop + ROW_HEIGHT) {
                continue;
            }

            // The icon zone runs from x = 10 to 28, and the name zone from 32 to 142. Both show
            // the same item tooltip only when the id resolves to a real item, so the 4-pixel gap
            // between them shows nothing.
            if (mouseX >= this.leftPos + 10 && mouseX < this.leftPos + 28 && !stackFor(this.menu.itemId(row)).isEmpty()) {
                graphics.renderTooltip(this.font, itemTooltip(row), mouseX, mouseY);
                return;
            }
            if (mouseX >= this.leftPos + 32 && mouseX < this.leftPos + 8 + ITEM_COL_WIDTH && !stackFor(this.menu.itemId(row)).isEmpty()) {
                graphics.renderTooltip(this.font, itemTooltip(row), mouseX, mouseY);
                return;
            }

            for (int column = 0; column < COLUMNS.length; column++) {
                int cellLeft = columnLeft(column);
                if (mouseX >= cellLeft && mouseX < cellLeft + CELL_WIDTH) {
                    graphics.renderTooltip(this.font, Component.literal(columnTooltip(row, COLUMNS[column])), mouseX, mouseY);
                    return;
                }
            }
        }

        // The header strip is y = 44 to 58 from the panel's top. Hovering a header cell explains
        // the whole column instead of one row's state.
        if (mouseY >= this.topPos + 44 && mouseY < this.topPos + 44 + HEADER_HEIGHT) {
            for (int column = 0; column < COLUMNS.length; column++) {
                int cellLeft = columnLeft(column);
                if (mouseX >= cellLeft && mouseX < cellLeft + CELL_WIDTH) {
                    graphics.renderTooltip(this.font, Component.literal(headerTooltip(COLUMNS[column])), mouseX, mouseY);
                    return;
                }
            }
        }
    }

    /**
     * Does nothing without a client game mode. Otherwise it sends the menu's container id and the
     * button id, which the server passes to the menu's clickMenuButton.
     */
    private void clickButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private int columnLeft(int column) {
        return this.leftPos + 8 + ITEM_COL_WIDTH + column * CELL_WIDTH;
    }

    /**
     * The switch covers every Column constant, so adding one forces a header text here and a
     * tooltip in headerTooltip.
     */
    private static String headerText(ConfigDebugService.Column column) {
        return switch (column) {
            case SPACE_ONLY -> "进";
            case SIMULATION_ONLY -> "产";
            case SLOW_TICK -> "缓";
            case MATERIAL_BLACKLIST -> "材";
            case WARMUP_CLEANUP_WHITELIST -> "暖";
            case STRONG_CLEANUP_WHITELIST -> "强";
        };
    }

    private String headerTooltip(ConfigDebugService.Column column) {
        return switch (column) {
            case SPACE_ONLY -> "可带进压缩空间";
            case SIMULATION_ONLY -> "可作为模拟产物";
            case SLOW_TICK -> "建造阶段慢 tick";
            case MATERIAL_BLACKLIST -> "不计入工厂材料";
            case WARMUP_CLEANUP_WHITELIST -> "暖机清理";
            case STRONG_CLEANUP_WHITELIST -> "试炼结束或暖机超时时强清理";
        };
    }

    /**
     * Adds a suffix to the column tooltip: an unavailable cell gets one text, and an available
     * cell gets one of two texts chosen by its enabled state.
     */
    private String columnTooltip(int row, ConfigDebugService.Column column) {
        if (!this.menu.isColumnAvailable(row, column)) {
            return headerTooltip(column) + "：该物品没有方块形态";
        }
        return headerTooltip(column) + (this.menu.isColumnEnabled(row, column) ? "：已加入" : "：未加入");
    }

    /**
     * The item registry returns air for unknown ids, so both a null id and an unregistered id give
     * an empty stack, which hides the icon and the item tooltips.
     */
    private static ItemStack stackFor(ResourceLocation itemId) {
        if (itemId == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(itemId);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    private Component itemTooltip(int row) {
        ResourceLocation itemId = this.menu.itemId(row);
        // Appends the raw id in parentheses after the display name, so two items with the same
        // name can still be told apart.
        return Component.literal(TrialTemplateData.itemDisplayName(itemId) + " (" + itemId + ")");
    }

    private String trim(String text, int maxWidth) {
        // Cuts by rendered pixel width rather than by character count, so the cut suits any font
        // and script.
        return this.font.plainSubstrByWidth(text, maxWidth);
    }
}
