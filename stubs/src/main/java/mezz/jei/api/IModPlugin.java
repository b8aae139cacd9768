// Stand-in for JEI's IModPlugin (host not served): only what the mod's plugin implements.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }
}
