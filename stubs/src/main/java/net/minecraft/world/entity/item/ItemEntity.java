// Stand-in for Minecraft's ItemEntity (host not served): a dropped stack that a player can pick up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;

public class ItemEntity extends Entity {
    private ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    /** The host's pickup: the pre-pickup event may refuse it; otherwise what fits goes into the inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide || isRemoved()) {
            return;
        }
        ItemEntityPickupEvent.Pre event = NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Pre(player, this));
        if (event.canPickup() == TriState.FALSE) {
            return;
        }
        player.getInventory().add(item);
        if (item.isEmpty()) {
            discard();
        }
    }
}
