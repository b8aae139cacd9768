// Stand-in for Minecraft's MultiBufferSource (host not served): passed through, never drawn into.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
