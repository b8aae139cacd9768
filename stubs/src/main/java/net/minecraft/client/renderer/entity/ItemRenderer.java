// Stand-in for Minecraft's ItemRenderer (host not served): renderStatic records the item instead of drawing it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

public class ItemRenderer {
    /** One entry per renderStatic call, with the pose it was drawn in; cleared by whoever reads it. */
    public final List<Rendered> rendered = new ArrayList<>();

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        rendered.add(new Rendered(stack.copy(), displayContext, packedLight, packedOverlay, new Matrix4f(poseStack.last().pose()), seed));
    }

    public record Rendered(ItemStack stack, ItemDisplayContext displayContext, int packedLight, int packedOverlay, Matrix4f pose, int seed) {
    }
}
