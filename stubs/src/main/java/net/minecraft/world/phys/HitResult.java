// Stand-in for Minecraft's HitResult (host not served).
package net.minecraft.world.phys;

public abstract class HitResult {
}
