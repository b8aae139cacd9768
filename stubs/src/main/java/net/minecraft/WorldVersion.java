// Stand-in for Minecraft's WorldVersion (host not served).
package net.minecraft;

public interface WorldVersion {
    String getName();
}
