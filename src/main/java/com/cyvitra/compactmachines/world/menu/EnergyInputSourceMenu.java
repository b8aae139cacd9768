/*
 * Backs the screen for an energy input block, which has no item slots. Three integers are exposed
 * through data slots: output per tick, buffered energy and buffer capacity. Six button ids become
 * signed steps applied to the block entity's output per tick. On the server the values are read
 * live from the block entity. On the client, or when no block entity was found, a plain three-slot
 * SimpleContainerData receives the synced values.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;
import com.cyvitra.compactmachines.world.block.entity.EnergyInputSourceBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class EnergyInputSourceMenu extends AbstractContainerMenu {
    /**
     * Button ids that clickMenuButton receives; each maps to a fixed step, so id 0 subtracts 1000
     * and id 5 adds 1000.
     */
    public static final int BUTTON_MINUS_1000 = 0;
    public static final int BUTTON_MINUS_100 = 1;
    public static final int BUTTON_MINUS_1 = 2;
    public static final int BUTTON_PLUS_1 = 3;
    public static final int BUTTON_PLUS_100 = 4;
    public static final int BUTTON_PLUS_1000 = 5;

    private final ContainerData data;
    private final ContainerLevelAccess access;
    /**
     * Null when no buffer was given or the position held another kind of block entity; every
     * method that uses it checks for null first.
     */
    private final EnergyInputSourceBlockEntity blockEntity;

    public EnergyInputSourceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (EnergyInputSourceBlockEntity) null);
    }

    public EnergyInputSourceMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        // The buffer carries the block position, which is looked up in the player's own level; a
        // missing or differently typed block entity yields null.
        this(containerId, inventory, buf == null ? null : findBlockEntity(inventory, buf.readBlockPos()));
    }

    public EnergyInputSourceMenu(int containerId, Inventory inventory, EnergyInputSourceBlockEntity blockEntity) {
        super(ModMenus.ENERGY_INPUT_SOURCE.get(), containerId);
        this.blockEntity = blockEntity;
        this.data = createData(inventory, blockEntity);
        // With ContainerLevelAccess.NULL the vanilla stillValid check falls back to its default of
        // true, so the menu stays open without a block.
        this.access = blockEntity == null || blockEntity.getLevel() == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos());
        // Registering the data as slots lets changed values be sent to the client, which is how
        // the SimpleContainerData there gets filled.
        addDataSlots(this.data);
    }

    public int getOutputPerTick() {
        return this.data.get(0);
    }

    public int getBufferedEnergy() {
        return this.data.get(1);
    }

    public int getBufferCapacity() {
        return this.data.get(2);
    }

    /**
     * Not carried by the data slots; read straight from the block entity, or an empty message when
     * there is none.
     */
    public String getStatusMessage() {
        return this.blockEntity == null ? "" : this.blockEntity.getStatusMessage();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (this.blockEntity == null) {
            return false;
        }
        // Example: id 4 gives delta 100, raising output per tick by 100; any id outside 0 to 5
        // gives 0 and is rejected below without touching the block entity.
        int delta = switch (buttonId) {
            case BUTTON_MINUS_1000 -> -1000;
            case BUTTON_MINUS_100 -> -100;
            case BUTTON_MINUS_1 -> -1;
            case BUTTON_PLUS_1 -> 1;
            case BUTTON_PLUS_100 -> 100;
            case BUTTON_PLUS_1000 -> 1000;
            default -> 0;
        };
        if (delta == 0) {
            return false;
        }
        this.blockEntity.adjustOutputPerTick(delta);
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.ENERGY_INPUT_SOURCE.get());
    }

    private static EnergyInputSourceBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof EnergyInputSourceBlockEntity blockEntity
                ? blockEntity
                : null;
    }

    private static ContainerData createData(Inventory inventory, EnergyInputSourceBlockEntity blockEntity) {
        // The client side only holds plain slots that are filled by data sync.
        if (blockEntity == null || inventory.player.level().isClientSide) {
            return new SimpleContainerData(3);
        }
        return new EnergySourceData(blockEntity);
    }

    private static final class EnergySourceData implements ContainerData {
        private final EnergyInputSourceBlockEntity blockEntity;

        private EnergySourceData(EnergyInputSourceBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> this.blockEntity.getOutputPerTick();
                case 1 -> this.blockEntity.getBufferedEnergy();
                case 2 -> this.blockEntity.getBufferCapacity();
                default -> 0;
            };
        }

        /**
         * Writes are ignored because the server-side values come only from the block entity.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
