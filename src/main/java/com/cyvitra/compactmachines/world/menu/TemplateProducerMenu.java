/*
 * Menu for template producer blocks: one template slot plus the full player inventory, with
 * production figures read straight from a TemplateProducerAccess. The full constructor takes any
 * implementation of that interface. When it is a real BlockEntity, its own block becomes the block
 * stillValid checks. When a block entity is present, its usesStressNetwork decides whether
 * templates with a stress requirement are allowed. The three shorter constructors bind the
 * standard template producer block and menu type, with stress templates off. canPlaceTemplate
 * gates both the slot and shift-clicks, and getInputStatusText turns the status strings into a
 * display component.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerAccess;
import com.cyvitra.compactmachines.world.block.entity.TemplateProducerBlockEntity;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class TemplateProducerMenu extends AbstractContainerMenu {
    /**
     * Menu indices: template slot 0, main inventory 1–27, hotbar 28–36, with each END exclusive.
     */
    private static final int TEMPLATE_SLOT = 0;
    private static final int PLAYER_INV_START = 1;
    private static final int PLAYER_INV_END = 28;
    private static final int HOTBAR_START = 28;
    private static final int HOTBAR_END = 37;

    private final Container templateContainer;
    private final net.minecraft.world.level.block.Block validBlock;
    private final ContainerLevelAccess access;
    private final TemplateProducerAccess blockEntity;
    private final boolean allowStressTemplates;

    public TemplateProducerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null, ModBlocks.TEMPLATE_PRODUCER.get(), ModMenus.TEMPLATE_PRODUCER.get(), false);
    }

    public TemplateProducerMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf extraData) {
        // findBlockEntity reads the block position itself; the buffer is checked for null first.
        this(containerId, inventory, extraData == null ? null : findBlockEntity(inventory, extraData), ModBlocks.TEMPLATE_PRODUCER.get(), ModMenus.TEMPLATE_PRODUCER.get(), false);
    }

    public TemplateProducerMenu(int containerId, Inventory inventory, TemplateProducerBlockEntity blockEntity) {
        this(containerId, inventory, blockEntity, ModBlocks.TEMPLATE_PRODUCER.get(), ModMenus.TEMPLATE_PRODUCER.get(), false);
    }

    public TemplateProducerMenu(int containerId, Inventory inventory, TemplateProducerAccess blockEntity, net.minecraft.world.level.block.Block validBlock, MenuType<?> menuType, boolean allowStressTemplates) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // The block actually placed at the position is used when the access is a BlockEntity;
        // otherwise stillValid checks the constructor argument.
        this.validBlock = blockEntity instanceof net.minecraft.world.level.block.entity.BlockEntity blockEntityInstance
                ? blockEntityInstance.getBlockState().getBlock()
                : validBlock;
        // With a block entity, its usesStressNetwork overrides the argument. For example, a null
        // block entity with true passed still allows stress templates.
        this.allowStressTemplates = blockEntity != null ? blockEntity.usesStressNetwork() : allowStressTemplates;
        // Without a block entity a one-slot container stands in, matching the single template
        // slot.
        this.templateContainer = blockEntity != null ? blockEntity.getTemplateContainer() : new SimpleContainer(1);
        // Only a real BlockEntity with a level gives a positioned access; otherwise the menu uses
        // ContainerLevelAccess.NULL.
        this.access = blockEntity instanceof net.minecraft.world.level.block.entity.BlockEntity blockEntityInstance && blockEntityInstance.getLevel() != null
                ? ContainerLevelAccess.create(blockEntityInstance.getLevel(), blockEntityInstance.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Placement is delegated to canPlaceTemplate, so a subclass overriding it changes the slot
        // rule and the shift-click rule together.
        this.addSlot(new Slot(this.templateContainer, 0, 80, 28) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return TemplateProducerMenu.this.canPlaceTemplate(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        addPlayerInventory(inventory);
    }

    /**
     * These getters read the block entity on every call, without data slots, and return 0, 0.0,
     * false or an empty value when there is none.
     */
    public int getOutputPerSecond() {
        return blockEntity != null ? blockEntity.getOutputPerSecond() : 0;
    }

    public int getOutputIntervalTicks() {
        return blockEntity != null ? blockEntity.getOutputIntervalTicks() : 0;
    }

    public double getOutputPerMinute() {
        return blockEntity != null ? blockEntity.getOutputPerMinute() : 0.0;
    }

    public double getOutputPer20Ticks() {
        return blockEntity != null ? blockEntity.getOutputPer20Ticks() : 0.0;
    }

    public ItemStack getPreviewOutput() {
        return blockEntity != null ? blockEntity.getPreviewOutput() : ItemStack.EMPTY;
    }

    public String getProductionStatusMessage() {
        return blockEntity != null ? blockEntity.getProductionStatusMessage() : "";
    }

    public String getMissingInputsMessage() {
        return blockEntity != null ? blockEntity.getMissingInputsMessage() : "";
    }

    public int getEnergyPerTickRequirement() {
        return blockEntity != null ? blockEntity.getEnergyPerTickRequirement() : 0;
    }

    public int getStoredEnergy() {
        return blockEntity != null ? blockEntity.getStoredEnergy() : 0;
    }

    public int getEnergyCapacity() {
        return blockEntity != null ? blockEntity.getEnergyCapacity() : 0;
    }

    public double getStressRequirement() {
        return blockEntity != null ? blockEntity.getStressRequirement() : 0.0;
    }

    public int getDisplayedStress() {
        return blockEntity != null ? blockEntity.getDisplayedStress() : 0;
    }

    public int getDisplayedCapacity() {
        return blockEntity != null ? blockEntity.getDisplayedCapacity() : 0;
    }

    public boolean usesStressNetwork() {
        return blockEntity != null && blockEntity.usesStressNetwork();
    }

    public boolean isProductionBlocked() {
        return blockEntity != null && blockEntity.isProductionBlocked();
    }

    public Component getInputStatusText() {
        // A blank status gives an empty component, and a status without missing inputs is
        // localized alone. Otherwise both fill a translation that takes the localized status and
        // the raw missing-inputs string. For example, "missing_inputs" with missing text X gives
        // status_with_missing built from status_missing_inputs and X.
        String status = getProductionStatusMessage();
        if (status.isBlank()) {
            return Component.empty();
        }
        String missing = getMissingInputsMessage();
        if (missing.isBlank()) {
            return localizeStatus(status);
        }
        return Component.translatable("screen.ggg_moduleworks.template_producer.status_with_missing", localizeStatus(status), missing);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack current = slot.getItem();
        ItemStack copy = current.copy();
        // The template goes to player slots 1–36, hotbar end first. A player stack goes into the
        // template slot only if canPlaceTemplate accepts it, and the slot's limit of 1 moves a
        // single item.
        if (index == TEMPLATE_SLOT) {
            if (!this.moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else {
            if (!canPlaceTemplate(current)) {
                return ItemStack.EMPTY;
            }
            if (!this.moveItemStackTo(current, TEMPLATE_SLOT, TEMPLATE_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (current.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, this.validBlock);
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory rows use player inventory indices 9–35; for example, row 1,
                // column 2 is index 20 at x 44, y 102.
                this.addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar uses player inventory indices 0–8 on a row below the main grid.
            this.addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    private static TemplateProducerAccess findBlockEntity(Inventory inventory, RegistryFriendlyByteBuf extraData) {
        BlockPos pos = extraData.readBlockPos();
        return inventory.player.level().getBlockEntity(pos) instanceof TemplateProducerAccess blockEntity
                ? blockEntity
                : null;
    }

    /**
     * A template must pass canUseInTemplateProducer, and one with a positive stress requirement
     * also needs stress templates allowed. For example, a requirement of 0.0 is accepted even when
     * allowStressTemplates is false.
     */
    protected boolean canPlaceTemplate(ItemStack stack) {
        if (!TrialTemplateData.canUseInTemplateProducer(stack)) {
            return false;
        }
        return allowStressTemplates || TrialTemplateData.stressRequirement(stack) <= 0.0;
    }

    /**
     * Each known state is matched by its plain key or by fixed alternative strings and mapped to
     * its translation key. Any other status is shown as literal text.
     */
    private static Component localizeStatus(String status) {
        if ("running".equals(status) || "正常产出".equals(status) || "\u59dd\uff45\u7236\u6d5c\u0443\u56ad".equals(status) || "\u6fee\u6fd3\u7d7d\u9416\u8235\u798d\u890d\u9364?".equals(status)) {
            return Component.translatable("screen.ggg_moduleworks.template_producer.status_running");
        }
        if ("missing_inputs".equals(status) || "\u6748\u64b3\u53c6\u9417\u2541\u6427\u6d93\u5d88\u51bb".equals(status) || "输入物品不足".equals(status)) {
            return Component.translatable("screen.ggg_moduleworks.template_producer.status_missing_inputs");
        }
        if ("low_power".equals(status) || "\u9422\u975b\u59cf\u6d93\u5d88\u51bb".equals(status) || "电力不足".equals(status)) {
            return Component.translatable("screen.ggg_moduleworks.template_producer.status_low_power");
        }
        if ("low_stress".equals(status) || "\u6434\u65bf\u59cf\u6d93\u5d88\u51bb".equals(status)) {
            return Component.translatable("screen.ggg_moduleworks.template_producer.status_low_stress");
        }
        if ("cannot_output".equals(status) || "\u93c3\u72b3\u7876\u6d5c\u0443\u56ad".equals(status) || "无法产出".equals(status)) {
            return Component.translatable("screen.ggg_moduleworks.template_producer.status_cannot_output");
        }
        return Component.literal(status);
    }
}
