// Stand-in for Minecraft's InteractionHand (host not served).
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
