/*
 * Exposes to a menu, without naming the concrete block, a template producer's slot, output rates,
 * preview, messages, energy and stress figures.
 */
package com.cyvitra.compactmachines.world.block.entity;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public interface TemplateProducerAccess {
    /**
     * The producer's template sits in slot 0 of getTemplateContainer.
     */
    int TEMPLATE_SLOT = 0;

    Container getTemplateContainer();

    int getOutputPerSecond();

    int getOutputIntervalTicks();

    double getOutputPerMinute();

    double getOutputPer20Ticks();

    ItemStack getPreviewOutput();

    String getProductionStatusMessage();

    String getMissingInputsMessage();

    int getEnergyPerTickRequirement();

    int getStoredEnergy();

    int getEnergyCapacity();

    double getStressRequirement();

    int getDisplayedStress();

    int getDisplayedCapacity();

    boolean usesStressNetwork();

    boolean isProductionBlocked();
}
