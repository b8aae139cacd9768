/*
 * Shows the producer's preview item floating and spinning above the block, but only while it
 * reports a positive output rate and a non-empty preview. Any block entity that implements
 * TemplateProducerAccess is handled, so one renderer class covers both producer types that
 * ClientEvents registers. The motion follows the same formulas as ItemInputSourceRenderer.
 */
package com.cyvitra.compactmachines.client;

import com.cyvitra.compactmachines.world.block.entity.TemplateProducerAccess;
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
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Typed on BlockEntity rather than one producer class so that both producer types can share it.
 */
public class TemplateProducerRenderer implements BlockEntityRenderer<BlockEntity> {
    public TemplateProducerRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(BlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Block entities without the producer interface draw nothing.
        if (!(blockEntity instanceof TemplateProducerAccess producer)) {
            return;
        }

        // A rate of zero or below hides the preview even when a preview stack exists.
        if (producer.getOutputPer20Ticks() <= 0.0D) {
            return;
        }

        ItemStack preview = producer.getPreviewOutput();
        if (preview.isEmpty()) {
            return;
        }

        // At game time 100 with partialTick 0.5, age is 100.5, giving a bob of about
        // 0.04·sin(12.06) ≈ -0.019 and a rotation of 251.25 degrees.
        float age = (blockEntity.getLevel() == null ? 0L : blockEntity.getLevel().getGameTime()) + partialTick;
        float bob = (float) Math.sin(age * 0.12F) * 0.04F;

        poseStack.pushPose();
        poseStack.translate(0.5D, 1.28D + bob, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(age * 2.5F));
        poseStack.scale(0.9F, 0.9F, 0.9F);

        // Rendered at full brightness regardless of packedLight, with the block position's hash as
        // the seed.
        Minecraft.getInstance().getItemRenderer().renderStatic(
                preview,
                ItemDisplayContext.GROUND,
                LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY,
                poseStack,
                bufferSource,
                blockEntity.getLevel(),
                blockEntity.getBlockPos().hashCode()
        );

        // Pops the pose pushed above, keeping the stack balanced for later renderers.
        poseStack.popPose();
    }
}
