// Stand-in for Minecraft's LightTexture (host not served): only the constant the mod reads.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block and sky light 15, packed as 15 << 4 | 15 << 20. */
    public static final int FULL_BRIGHT = 0xF000F0;

    private LightTexture() {
    }
}
