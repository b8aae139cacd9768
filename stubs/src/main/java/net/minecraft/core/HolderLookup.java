// Stand-in for Minecraft's HolderLookup (host not served): the provider passed to saves and loads.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
