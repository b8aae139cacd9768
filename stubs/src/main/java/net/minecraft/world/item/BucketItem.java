// Stand-in for Minecraft's BucketItem (host not served): only its kind is read.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Properties properties) {
        super(properties);
    }
}
