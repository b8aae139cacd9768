// Stand-in for Minecraft's RegistryAccess (host not served): the built-in registries as one provider.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
