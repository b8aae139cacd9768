/*
 * Draws the block entity's preview item above the block, bobbing and spinning, and draws nothing
 * when the preview stack is empty. Position and rotation come from the level's game time plus the
 * partial tick, so motion stays smooth between ticks.
 */
package com.cyvitra.compactmachines.client;

import com.cyvitra.compactmachines.world.block.entity.ItemInputSourceBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInputSourceRenderer implements BlockEntityRenderer<ItemInputSourceBlockEntity> {
    public ItemInputSourceRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(ItemInputSourceBlockEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ItemStack preview = entity.getPreviewOutput();
        if (preview.isEmpty()) {
            return;
        }

        // Game time is counted in ticks, with partialTick adding the fraction since the last tick;
        // it falls back to 0 when there is no level.
        float age = (entity.getLevel() == null ? 0L : entity.getLevel().getGameTime()) + partialTick;
        // Period is 2π/0.12 ≈ 52.4 ticks with amplitude 0.04, so the item's height moves between
        // 1.24 and 1.32 blocks.
        float bob = (float) Math.sin(age * 0.12F) * 0.04F;

        poseStack.pushPose();
        poseStack.translate(0.5D, 1.28D + bob, 0.5D);
        // 2.5 degrees per tick gives one full turn every 144 ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 2.5F));
        poseStack.scale(0.9F, 0.9F, 0.9F);

        // FULL_BRIGHT is passed instead of packedLight, so the item ignores the block's lighting;
        // the block position's hash serves as the render seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                preview,
                ItemDisplayContext.GROUND,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                entity.getLevel(),
                entity.getBlockPos().hashCode()
        );

        // Restores the pose pushed above so later renderers see an untouched matrix.
        poseStack.popPose();
    }
}
