/*
 * Backs a container screen for a trial stress output block entity. The menu has no item slots and
 * exposes five integers: configured speed, reversed flag, active flag, displayed stress and
 * displayed capacity. Button ids become setter calls on the block entity. On the server,
 * SourceData reads the values live from the block entity and registers them as data slots, so the
 * menu's change tracking pushes them to the client, whose copy is a plain five-value store.
 * stillValid ties the menu to the block's position through the level access.
 */
package com.cyvitra.compactmachines.world.menu;

import com.cyvitra.compactmachines.compat.create.TrialStressOutputBlockEntity;
import com.cyvitra.compactmachines.registry.ModBlocks;
import com.cyvitra.compactmachines.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class TrialStressOutputMenu extends AbstractContainerMenu {
    /**
     * Ids arrive in clickMenuButton. Ids 0 to 2 pick a speed of 64, 128 or 256, and ids 3 and 4
     * pick the direction; any other id is ignored.
     */
    public static final int BUTTON_SET_64 = 0;
    public static final int BUTTON_SET_128 = 1;
    public static final int BUTTON_SET_256 = 2;
    public static final int BUTTON_FORWARD = 3;
    public static final int BUTTON_REVERSE = 4;

    /**
     * Five values in a fixed order shared by the getters and SourceData: speed, reversed, active,
     * stress, capacity.
     */
    private final ContainerData data;
    /**
     * Holds ContainerLevelAccess.NULL when there is no block entity or it has no level, so
     * stillValid then has no position to check.
     */
    private final ContainerLevelAccess access;
    private final TrialStressOutputBlockEntity blockEntity;

    /**
     * Builds a menu with no block entity, so clicks are refused and the data stays a plain local
     * store.
     */
    public TrialStressOutputMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (TrialStressOutputBlockEntity) null);
    }

    /**
     * The buffer must begin with the block position. If that position does not hold this block
     * entity type, the menu behaves as if none was given.
     */
    public TrialStressOutputMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, inventory, buf == null ? null : findBlockEntity(inventory, buf.readBlockPos()));
    }

    public TrialStressOutputMenu(int containerId, Inventory inventory, TrialStressOutputBlockEntity blockEntity) {
        super(ModMenus.TRIAL_STRESS_OUTPUT.get(), containerId);
        this.blockEntity = blockEntity;
        this.data = createData(inventory, blockEntity);
        this.access = blockEntity == null || blockEntity.getLevel() == null
                ? ContainerLevelAccess.NULL
                : ContainerLevelAccess.create(blockEntity.getLevel(), blockEntity.getBlockPos());
        // Registers all five values so they are synced to the client whenever they change on the
        // server.
        this.addDataSlots(this.data);
    }

    /**
     * Index 0; the flag getters below treat any nonzero value as true.
     */
    public int getConfiguredSpeed() {
        return this.data.get(0);
    }

    public boolean isReversed() {
        return this.data.get(1) != 0;
    }

    public boolean isActiveNow() {
        return this.data.get(2) != 0;
    }

    public int getDisplayedStress() {
        return this.data.get(3);
    }

    public int getDisplayedCapacity() {
        return this.data.get(4);
    }

    /**
     * Returns true only for a recognised id when a block entity is attached; otherwise it returns
     * false and changes nothing.
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (this.blockEntity == null) {
            return false;
        }

        // -1 marks "not a speed button" so the direction checks below still run. For example, id 3
        // gives -1, skips the speed branch and sets forward.
        int speed = switch (buttonId) {
            case BUTTON_SET_64 -> 64;
            case BUTTON_SET_128 -> 128;
            case BUTTON_SET_256 -> 256;
            default -> -1;
        };
        if (speed >= 0) {
            this.blockEntity.setConfiguredSpeed(speed);
            return true;
        }
        if (buttonId == BUTTON_FORWARD) {
            this.blockEntity.setReversed(false);
            return true;
        }
        if (buttonId == BUTTON_REVERSE) {
            this.blockEntity.setReversed(true);
            return true;
        }
        return false;
    }

    /**
     * With no slots, shift-click has nothing to move and always yields an empty stack.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Checks through the level access that the player is still near a block of the registered type
     * at the stored position.
     */
    @Override
    public boolean stillValid(Player player) {
        return stillValid(this.access, player, ModBlocks.TRIAL_STRESS_OUTPUT.get());
    }

    /**
     * Looks up the position in the opening player's own level and returns null for a missing or
     * different block entity.
     */
    private static TrialStressOutputBlockEntity findBlockEntity(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof TrialStressOutputBlockEntity blockEntity ? blockEntity : null;
    }

    // Server side reads live values from the block entity; the client receives them through synced slots.
    private static ContainerData createData(Inventory inventory, TrialStressOutputBlockEntity blockEntity) {
        // A null block entity also gets plain storage here, so its five values start at zero.
        if (blockEntity == null || inventory.player.level().isClientSide) {
            return new SimpleContainerData(5);
        }
        return new SourceData(blockEntity);
    }

    /**
     * Read-only view of the block entity that converts the booleans to 1 or 0 so they fit integer
     * data slots.
     */
    private static final class SourceData implements ContainerData {
        private final TrialStressOutputBlockEntity blockEntity;

        private SourceData(TrialStressOutputBlockEntity blockEntity) {
            this.blockEntity = blockEntity;
        }

        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> this.blockEntity.getConfiguredSpeed();
                case 1 -> this.blockEntity.isReversed() ? 1 : 0;
                case 2 -> this.blockEntity.isActiveNow() ? 1 : 0;
                case 3 -> this.blockEntity.getDisplayedStress();
                case 4 -> this.blockEntity.getDisplayedCapacity();
                // Indices outside 0 to 4 read as 0 instead of failing.
                default -> 0;
            };
        }

        /**
         * Writes are ignored because the block entity is the source of every value.
         */
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
