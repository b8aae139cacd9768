// Stand-in for Minecraft's EndCrystalItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) {
        super(properties);
    }
}
