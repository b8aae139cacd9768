// Stand-in for Minecraft's HangingEntityItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    public HangingEntityItem(Properties properties) {
        super(properties);
    }
}
