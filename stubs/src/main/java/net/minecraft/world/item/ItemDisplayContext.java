// Stand-in for Minecraft's ItemDisplayContext (host not served).
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    GUI,
    GROUND,
    FIXED
}
