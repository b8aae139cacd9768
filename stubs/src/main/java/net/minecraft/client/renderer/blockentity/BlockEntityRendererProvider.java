// Stand-in for Minecraft's BlockEntityRendererProvider (host not served): only what the mod uses.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** The mod's renderers take it and read nothing from it. */
    class Context {
    }
}
