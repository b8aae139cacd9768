/*
 * Item for certified trial templates whose tooltip always starts with the template summary.
 * Without Shift held it adds a hint; with Shift held it adds input, energy and stress sections
 * read from the stack's template data.
 */
package com.cyvitra.compactmachines.world.item;

import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class CertifiedTrialTemplateItem extends Item {
    public CertifiedTrialTemplateItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    ) {
        TrialTemplateData.addTemplateSummary(stack, tooltipComponents);

        // Screen.hasShiftDown reads the client keyboard, so the detailed sections appear only
        // while Shift is held.
        if (!Screen.hasShiftDown()) {
            tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.shift_hint")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        Map<ResourceLocation, Integer> inputs = TrialTemplateData.inputsPerMinute(stack);
        int energyPerTick = TrialTemplateData.energyPerTick(stack);
        double stressRequirement = TrialTemplateData.stressRequirement(stack);

        tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.inputs_title")
                .withStyle(ChatFormatting.AQUA));
        // Each section prints a none line when its data is empty or not positive, so a title is
        // never left without a line under it.
        if (inputs.isEmpty()) {
            tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.none_line")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            inputs.forEach((itemId, count) ->
                    tooltipComponents.add(Component.translatable(
                                    "tooltip.ggg_moduleworks.template.input_line",
                                    TrialTemplateData.itemDisplayComponent(itemId),
                                    count
                            ).withStyle(ChatFormatting.GRAY)));
        }

        tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.energy_title")
                .withStyle(ChatFormatting.GOLD));
        if (energyPerTick <= 0) {
            tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.none_line")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // The second value converts per-tick energy to a per-minute figure at 20 ticks a
            // second. For example, 5 per tick gives 5 × 20 × 60 = 6000.
            tooltipComponents.add(Component.translatable(
                            "tooltip.ggg_moduleworks.template.energy_line",
                            energyPerTick,
                            TrialTemplateData.formatDecimal(energyPerTick * 20.0D * 60.0D)
                    ).withStyle(ChatFormatting.GRAY));
        }

        tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.stress_title")
                .withStyle(ChatFormatting.GREEN));
        // Stress is shown through formatDecimal only when it is positive.
        if (stressRequirement <= 0.0D) {
            tooltipComponents.add(Component.translatable("tooltip.ggg_moduleworks.template.none_line")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltipComponents.add(Component.translatable(
                            "tooltip.ggg_moduleworks.template.stress_line",
                            TrialTemplateData.formatDecimal(stressRequirement)
                    ).withStyle(ChatFormatting.GRAY));
        }
    }
}
