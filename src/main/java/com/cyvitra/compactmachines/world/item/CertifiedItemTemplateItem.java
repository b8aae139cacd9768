/*
 * Item for certified item templates, always drawn with the enchantment glint, whose tooltip names
 * the item that the stack's template data points to.
 */
package com.cyvitra.compactmachines.world.item;

import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class CertifiedItemTemplateItem extends Item {
    public CertifiedItemTemplateItem(Properties properties) {
        super(properties);
    }

    /**
     * Glint shows whatever data the stack carries.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag
    ) {
        // A stack without an item id gets no extra tooltip line.
        ResourceLocation itemId = TrialTemplateData.itemTemplateItemId(stack);
        if (itemId == null) {
            return;
        }

        tooltipComponents.add(Component.translatable(
                "tooltip.ggg_moduleworks.item_template.item",
                TrialTemplateData.itemDisplayComponent(itemId)
        ));
    }
}
