// Stand-in for Minecraft's AbstractContainerScreen (host not served): layout fields, slots drawn through GuiGraphics, slot clicks sent to the server menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    private static final int KEY_INVENTORY = 69;
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.inventoryLabelY = this.imageHeight - 94;
    }

    public T getMenu() {
        return menu;
    }

    public int getGuiLeft() {
        return leftPos;
    }

    public int getGuiTop() {
        return topPos;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public final void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBg(graphics, partialTick, mouseX, mouseY);
    }

    /**
     * Background and widgets, then, moved to the panel's corner, the slots' items and the labels,
     * then the carried item under the mouse.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = findSlot(mouseX, mouseY);
        graphics.pose().pushPose();
        graphics.pose().translate(leftPos, topPos, 0);
        for (Slot slot : menu.slots) {
            graphics.renderItem(slot.getItem(), slot.x, slot.y);
        }
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
        graphics.renderItem(menu.getCarried(), mouseX - 8, mouseY - 8);
    }

    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFF404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    /** The name of the item under the mouse, while nothing is carried. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getCarried().isEmpty() && hoveredSlot != null && !hoveredSlot.getItem().isEmpty()) {
            graphics.renderTooltip(font, hoveredSlot.getItem().getHoverName(), mouseX, mouseY);
        }
    }

    /** Widgets first; then a left or right click on a slot, a quick move while Shift is held. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = findSlot(mouseX, mouseY);
        if (slot == null || (button != 0 && button != 1) || minecraft.gameMode == null) {
            return false;
        }
        ClickType type = hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slot.index, button, type, minecraft.player);
        return true;
    }

    /** After the screen's own keys, the inventory key (E, with the default bindings) closes the screen. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == KEY_INVENTORY) {
            onClose();
            return true;
        }
        return false;
    }

    /** Closes the server's menu too, as the real client's close packet does. */
    @Override
    public void onClose() {
        ServerPlayer serverPlayer = minecraft.gameMode == null ? null : minecraft.gameMode.serverPlayer;
        if (serverPlayer != null && serverPlayer.containerMenu.containerId == menu.containerId) {
            serverPlayer.closeContainer();
        }
        super.onClose();
    }

    /** The slot whose 18x18 cell (the 16x16 item plus a pixel round it) holds the point. */
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos;
            double y = mouseY - topPos;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) {
                return slot;
            }
        }
        return null;
    }
}
