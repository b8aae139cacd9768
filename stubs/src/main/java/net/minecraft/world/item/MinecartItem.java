// Stand-in for Minecraft's MinecartItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class MinecartItem extends Item {
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
