// Stand-in for Minecraft's BlockEntityRenderers (host not served): the registered providers, and the host's drawing of one block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    public static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {
    }

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /**
     * Host part: draws one block entity with the renderer registered for its type, as a frame
     * would; what it draws lands in the item renderer's record. False when no renderer is
     * registered for the type.
     */
    @SuppressWarnings("unchecked")
    public static boolean render(BlockEntity blockEntity, float partialTick) {
        BlockEntityRendererProvider<BlockEntity> provider = (BlockEntityRendererProvider<BlockEntity>) PROVIDERS.get(blockEntity.getType());
        if (provider == null) {
            return false;
        }
        provider.create(new BlockEntityRendererProvider.Context())
                .render(blockEntity, partialTick, new PoseStack(), new MultiBufferSource() { }, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
        return true;
    }
}
