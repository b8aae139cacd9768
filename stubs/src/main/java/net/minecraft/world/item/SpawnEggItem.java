// Stand-in for Minecraft's SpawnEggItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
