// Stand-in for Minecraft's Player (host not served): inventory, open menu, hands and the messages shown to the player.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final String name;
    private final List<Component> messages = new ArrayList<>();
    private boolean shiftKeyDown;
    private Direction direction = Direction.NORTH;

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        // The actionBar flag is ignored, and the message is only stored for getMessages, never
        // shown.
        messages.add(message);
    }

    /** Every message shown to this player, oldest first. */
    public List<Component> getMessages() {
        return messages;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    @Override
    public Direction getDirection() {
        // Set by hand here; the host derives the direction from the entity's yaw.
        return direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }
}
