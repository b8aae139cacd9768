/*
 * Copies a certified template from slot 0 into slot 2. The copy is paid for with materials and
 * nested templates drawn from storage beside the block, and can be given a custom name. The menu
 * first builds the name one hex digit at a time, then presses the copy button. handleMenuButton
 * runs a chain of checks, resolves and consumes the cost, and writes the copy. Every slot change
 * or status change marks the entity dirty and, on the server, pushes a block update. The slots and
 * the status go into NBT and into the client update tag, so the open menu stays current.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.item.AdjacentItemStorage;
import com.cyvitra.compactmachines.world.menu.TemplateCopierMenu;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TemplateCopierBlockEntity extends BlockEntity implements MenuProvider {
    public static final int CERTIFIED_SLOT = 0;
    /**
     * Slot 1 has no constant here: copying reads only slot 0 and writes only slot 2, though all
     * three slots are saved and dropped.
     */
    public static final int OUTPUT_SLOT = 2;
    public static final int CONTAINER_SIZE = 3;

    /**
     * Overriding setChanged means any slot edit, including setItem calls made by this class, also
     * triggers setChangedAndSync.
     */
    private final SimpleContainer container = new SimpleContainer(CONTAINER_SIZE) {
        @Override
        public void setChanged() {
            super.setChanged();
            TemplateCopierBlockEntity.this.setChangedAndSync();
        }
    };
    /**
     * Holds the custom name as lowercase hex digits of its UTF-8 bytes, two digits per byte, at
     * most 96 digits (48 bytes). It is held only in memory and is never written to NBT.
     */
    private final StringBuilder pendingTemplateNameHex = new StringBuilder();
    private String statusMessage = "";

    public TemplateCopierBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TEMPLATE_COPIER.get(), pos, state);
    }

    public Container getContainer() {
        return this.container;
    }

    public String getStatusMessage() {
        return this.statusMessage;
    }

    public Map<ResourceLocation, Integer> getRequiredMaterials() {
        return TrialTemplateData.materials(this.container.getItem(CERTIFIED_SLOT));
    }

    public List<TrialTemplateData.TemplateDependency> getRequiredTemplateDependencies() {
        return TrialTemplateData.templateDependencies(this.container.getItem(CERTIFIED_SLOT));
    }

    /**
     * Returns an empty map while no level is attached, so the menu can still ask before the entity
     * is placed.
     */
    public Map<ResourceLocation, Integer> getAvailableMaterials() {
        if (this.level == null) {
            return new LinkedHashMap<>();
        }

        return AdjacentItemStorage.countHorizontalNeighbors(this.level, this.worldPosition);
    }

    /**
     * Returns how much of each template ingredient is covered, combining what nested templates resolve
     * with what adjacent storage holds, capped at the required amount.
     */
    public Map<ResourceLocation, Integer> getEffectiveAvailableMaterials() {
        // Each required amount is split into what the resolver covers and what direct storage
        // adds, capped at the requirement. For example, 10 stone required with 4 left unresolved
        // gives covered 6; with 3 stone next to the block, the result is min(10, 6 + 3) = 9.
        Map<ResourceLocation, Integer> effectiveAvailable = new LinkedHashMap<>();
        Map<ResourceLocation, Integer> required = this.getRequiredMaterials();
        if (this.level == null || required.isEmpty()) {
            return effectiveAvailable;
        }

        Map<ResourceLocation, Integer> directAvailable = this.getAvailableMaterials();
        AdjacentItemStorage.TemplateMaterialResolution resolution = AdjacentItemStorage.resolveTemplateMaterials(
            this.level,
            this.worldPosition,
            required,
            this.getRequiredTemplateDependencies()
        );
        required.forEach((materialId, requiredCount) -> {
            // A material missing from remainingMaterials counts as 0 remaining, so it is treated
            // as fully covered.
            int remaining = resolution.remainingMaterials().getOrDefault(materialId, 0);
            int covered = Math.max(0, requiredCount - remaining);
            effectiveAvailable.put(materialId, Math.min(requiredCount, covered + directAvailable.getOrDefault(materialId, 0)));
        });

        return effectiveAvailable;
    }

    public void clearPendingTemplateName() {
        this.pendingTemplateNameHex.setLength(0);
    }

    /**
     * Digits outside 0..15 and digits past the 96-digit cap are dropped without any error, so an
     * overlong name is cut short instead of rejected.
     */
    public void appendPendingTemplateNameNibble(int nibble) {
        if (nibble < 0 || nibble > 15 || this.pendingTemplateNameHex.length() >= 96) {
            return;
        }

        this.pendingTemplateNameHex.append(Character.forDigit(nibble, 16));
    }

    public void handleMenuButton(Player player, int buttonId) {
        // Any other button id is ignored.
        if (buttonId == TemplateCopierMenu.BUTTON_COPY) {
            this.copyTemplate(player);
        }
    }

    /**
     * The checks run in order: a certified source, an empty output slot, a non-zero cost, then
     * full resolution. Storage is touched only after all of them pass, so a failed press changes
     * nothing but the status.
     */
    private void copyTemplate(Player player) {
        ItemStack sourceTemplate = this.container.getItem(CERTIFIED_SLOT);
        ItemStack outputStack = this.container.getItem(OUTPUT_SLOT);

        if (!TrialTemplateData.isCertifiedTemplate(sourceTemplate)) {
            this.setStatus("Insert a factory master or deployable template.");
            return;
        }

        if (!outputStack.isEmpty()) {
            this.setStatus("Take the output template first.");
            return;
        }

        Map<ResourceLocation, Integer> requiredMaterials = this.getRequiredMaterials();
        List<TrialTemplateData.TemplateDependency> requiredDependencies = this.getRequiredTemplateDependencies();
        // A template with neither materials nor nested dependencies is refused rather than copied
        // for free.
        if (requiredMaterials.isEmpty() && requiredDependencies.isEmpty()) {
            this.setStatus("This template has no material cost.");
            return;
        }

        AdjacentItemStorage.TemplateMaterialResolution materialResolution = AdjacentItemStorage.resolveTemplateMaterials(
            this.level,
            this.worldPosition,
            requiredMaterials,
            requiredDependencies
        );
        if (!materialResolution.missingMaterials().isEmpty()) {
            this.setStatus(this.buildMissingStatusMessage(materialResolution));
            return;
        }

        // The resolution computed just above is consumed as is, so nothing may change the
        // neighbours between resolving and consuming.
        AdjacentItemStorage.consumeResolvedTemplateMaterials(this.level, this.worldPosition, materialResolution);
        String customTemplateName = this.pendingTemplateName();
        // A blank or undecodable name leaves the source unchanged. A non-blank one renames the
        // source stack in slot 0 in place and is also passed to the copy.
        if (!customTemplateName.isBlank()) {
            TrialTemplateData.renameFactoryTemplate(sourceTemplate, customTemplateName);
        }

        this.container.setItem(OUTPUT_SLOT, TrialTemplateData.copyCertifiedTemplate(sourceTemplate, customTemplateName));
        RuntimeExportLogger.log(
            "TEMPLATE_COPIER",
            "copy player=" + RuntimeExportLogger.describePlayer(player)
                + " pos=" + RuntimeExportLogger.describePos(this.worldPosition)
                + " template=" + RuntimeExportLogger.describeItem(sourceTemplate)
                + " materials=" + requiredMaterials.size()
                + " nested_templates=" + requiredDependencies.size()
                + " custom_name=" + customTemplateName
        );
        this.setStatus("Template copied.");
        // Only the success path sends an action-bar message; failures show up only as the status
        // in the menu.
        player.displayClientMessage(Component.literal(this.statusMessage), true);
    }

    /**
     * Lists at most four missing types, then a count of the rest. With six missing types,
     * previewCount reaches 4 at the break, giving "Missing: a xN, b xN, c xN, d xN ... +2 more".
     * With three, the loop ends at 3 and no suffix is added.
     */
    private String buildMissingStatusMessage(AdjacentItemStorage.TemplateMaterialResolution materialResolution) {
        if (materialResolution.missingMaterials().isEmpty()) {
            return "Missing materials.";
        }

        StringBuilder message = new StringBuilder("Missing: ");
        int previewCount = 0;
        for (Map.Entry<ResourceLocation, Integer> entry : materialResolution.missingMaterials().entrySet()) {
            // The post-increment puts a separator before every entry but the first.
            if (previewCount++ > 0) {
                message.append(", ");
            }

            message.append(TrialTemplateData.itemDisplayName(entry.getKey()))
                .append(" x")
                .append(entry.getValue());

            if (previewCount >= 4) {
                break;
            }
        }

        int remainingTypes = materialResolution.missingMaterials().size() - previewCount;
        if (remainingTypes > 0) {
            message.append(" ... +").append(remainingTypes).append(" more");
        }

        return message.toString();
    }

    private void setStatus(String message) {
        this.statusMessage = message;
        this.setChangedAndSync();
    }

    /**
     * Fewer than two digits yields "". With an odd count the last digit is ignored, because the
     * length is divided by two (five digits give two bytes). Any non-hex character also yields "".
     * Invalid UTF-8 sequences become replacement characters, and trim makes a whitespace-only name
     * blank.
     */
    private String pendingTemplateName() {
        if (this.pendingTemplateNameHex.length() < 2) {
            return "";
        }

        byte[] nameBytes = new byte[this.pendingTemplateNameHex.length() / 2];
        for (int index = 0; index < nameBytes.length; index++) {
            int high = Character.digit(this.pendingTemplateNameHex.charAt(index * 2), 16);
            int low = Character.digit(this.pendingTemplateNameHex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) {
                return "";
            }

            nameBytes[index] = (byte) ((high << 4) | low);
        }

        return new String(nameBytes, StandardCharsets.UTF_8).trim();
    }

    /**
     * Runs only on the server. Each stack is popped as a copy and its slot emptied, so the items
     * cannot be dropped twice.
     */
    public void dropStoredItems() {
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        for (int slot = 0; slot < this.container.getContainerSize(); slot++) {
            ItemStack stack = this.container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            Block.popResource(this.level, this.worldPosition, stack.copy());
            this.container.setItem(slot, ItemStack.EMPTY);
        }
    }

    /**
     * setChanged marks the chunk for saving. On the server, sendBlockUpdated with the same old and
     * new state and UPDATE_CLIENTS makes clients receive getUpdatePacket.
     */
    private void setChangedAndSync() {
        this.setChanged();
        if (this.level == null || this.level.isClientSide) {
            return;
        }

        BlockState state = this.getBlockState();
        this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.ggg_moduleworks.template_copier");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new TemplateCopierMenu(containerId, inventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Items", this.container.createTag(registries));
        tag.putString("StatusMessage", this.statusMessage);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing Items list or StatusMessage key reads as an empty list or "", so older saves
        // load with empty slots and no status.
        this.container.fromTag(tag.getList("Items", Tag.TAG_COMPOUND), registries);
        this.statusMessage = tag.getString("StatusMessage");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the items and the status, so the client-side menu can show the
        // slots and the message.
        this.saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so it carries the same items and status.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
