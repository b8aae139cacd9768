// Stand-in for Minecraft's BoatItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class BoatItem extends Item {
    public BoatItem(Properties properties) {
        super(properties);
    }
}
