// Stand-in for Minecraft's SharedConstants (host not served): the game version.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.21.1";

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
