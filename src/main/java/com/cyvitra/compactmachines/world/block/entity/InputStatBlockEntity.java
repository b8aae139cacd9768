/*
 * Runs a timed production trial for a compact room and turns its result into a certified template.
 * A menu button first calls startBuild to record the room bounds and switch the room to building
 * mode. A second button calls startTrial, which snapshots the room's air blocks, puts the player
 * into spectator and starts the warmup. serverTick then counts down each phase, while pipes or
 * machines push matching items through the automation handler, which counts and discards them.
 * When counting ends, finishTrial clears trial-made blocks, scans the room into a certified
 * template, restores the player and returns the room to building mode; an abort or an empty warmup
 * skips the template.
 */
package com.cyvitra.compactmachines.world.block.entity;

import com.cyvitra.compactmachines.config.GggCompactMachinesConfig;
import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.registry.ModBlockEntities;
import com.cyvitra.compactmachines.world.CompactRoomScanner;
import com.cyvitra.compactmachines.world.RoomBounds;
import com.cyvitra.compactmachines.world.menu.InputStatMenu;
import com.cyvitra.compactmachines.world.template.FactoryEnergyScanner;
import com.cyvitra.compactmachines.world.template.FactoryInputScanner;
import com.cyvitra.compactmachines.world.template.FactoryMaterialScanner;
import com.cyvitra.compactmachines.world.template.FactoryStressScanner;
import com.cyvitra.compactmachines.world.template.TrialTemplateData;
import com.cyvitra.compactmachines.world.trial.CompactTrialState;
import com.cyvitra.compactmachines.world.trial.TrialInventoryCleaner;
import com.cyvitra.compactmachines.world.trial.TrialItemRules;
import com.cyvitra.compactmachines.world.trial.TrialStateBlockEntityRefresher;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Serves as the menu provider for its two-slot container and as the single holder of trial state.
 * Every field below is saved to NBT and sent to clients through the update tag.
 */
public class InputStatBlockEntity extends BlockEntity implements MenuProvider {
   /**
    * Holds the certified item template whose output stack is what the trial counts;
    * writeCertifiedTemplate replaces it with the certified template.
    */
   public static final int SAMPLE_SLOT = 0;
   /**
    * Emptied by writeCertifiedTemplate when the certified template is written.
    */
   public static final int TEMPLATE_SLOT = 1;
   /**
    * Status codes are stored as plain ints in NBT, so changing a value changes how saved blocks
    * load.
    */
   public static final int STATUS_IDLE = 0;
   public static final int STATUS_BUILDING = 1;
   public static final int STATUS_TRIAL = 2;
   /**
    * Set by setError, but only while no trial is running.
    */
   public static final int STATUS_ERROR = 4;
   /**
    * Phases only matter while status is STATUS_TRIAL; every path that leaves a trial resets the
    * phase to TRIAL_PHASE_NONE.
    */
   public static final int TRIAL_PHASE_NONE = 0;
   public static final int TRIAL_PHASE_WAITING_INPUT = 1;
   public static final int TRIAL_PHASE_WARMUP = 2;
   public static final int TRIAL_PHASE_COUNTING = 3;
   /**
    * Lower bound for both warmup and counting length, so a config value below 20 ticks still gives
    * a phase of at least 20 ticks.
    */
   private static final int MIN_PHASE_TICKS = 20;
   /**
    * Overriding setChanged means any slot change, from the menu or from setItem here, also marks
    * the block entity dirty and pushes an update to clients.
    */
   private final SimpleContainer inputContainer = new SimpleContainer(2) {
      @Override
      public void setChanged() {
         super.setChanged();
         InputStatBlockEntity.this.setChangedAndSync();
      }
   };
   /**
    * Counts matching items from automation and discards them instead of storing them.
    */
   private final IItemHandler automationItemHandler = new InputStatBlockEntity.TrialInputHandler();
   private int status = STATUS_IDLE;
   /**
    * Ticks left in the current phase; during warmup it holds the warmup time and during counting
    * the counting time.
    */
   private int trialTicksRemaining;
   /**
    * Items counted during the counting phase only; warmup items go to warmupAcceptedCount.
    */
   private int acceptedCount;
   /**
    * Result of the last finished or stopped trial; it survives startBuild and setError.
    */
   private int lastRunCount;
   private int lastMaterialTypes;
   private int trialPhase = TRIAL_PHASE_NONE;
   private int warmupAcceptedCount;
   private String statusMessage = "";
   /**
    * Room corners saved by startBuild and startTrial; cleanup and template scans rebuild the
    * RoomBounds from these two fields.
    */
   private BlockPos roomMin;
   private BlockPos roomMax;
   /**
    * The player put into spectator by startTrial; null when no player needs restoring.
    */
   private UUID trialPlayerId;
   /**
    * Game mode id the trial player had before spectator; restoreTrialPlayer gives it back.
    */
   private int previousGameTypeId;
   /**
    * Air bits for the room at trial start; an empty array means there are no placed blocks to
    * clear.
    */
   private long[] trialAirSnapshot;

   /**
    * Until a room is detected, the bounds sit at the origin and the snapshot is empty, so cleanup
    * has nothing to do.
    */
   public InputStatBlockEntity(BlockPos pos, BlockState state) {
      super(ModBlockEntities.INPUT_STAT.get(), pos, state);
      this.roomMin = BlockPos.ZERO;
      this.roomMax = BlockPos.ZERO;
      this.previousGameTypeId = GameType.SURVIVAL.getId();
      this.trialAirSnapshot = new long[0];
   }

   /**
    * Ticker entry point; all per-tick work happens in tickTrial.
    */
   public static void serverTick(Level level, BlockPos pos, BlockState state, InputStatBlockEntity blockEntity) {
      blockEntity.tickTrial();
   }

   public Container getInputContainer() {
      return this.inputContainer;
   }

   /**
    * Returns the same two-slot container as getInputContainer, not just the sample slot.
    */
   public Container getSampleContainer() {
      return this.inputContainer;
   }

   public IItemHandler getAutomationItemHandler() {
      return this.automationItemHandler;
   }

   public int getStatus() {
      return this.status;
   }

   public int getTrialTicksRemaining() {
      return this.trialTicksRemaining;
   }

   public int getAcceptedCount() {
      return this.acceptedCount;
   }

   public int getLastRunCount() {
      return this.lastRunCount;
   }

   public int getLastMaterialTypes() {
      return this.lastMaterialTypes;
   }

   public int getTrialPhase() {
      return this.trialPhase;
   }

   public int getWarmupAcceptedCount() {
      return this.warmupAcceptedCount;
   }

   public String getStatusMessage() {
      return this.statusMessage;
   }

   public BlockPos getRoomMin() {
      return this.roomMin;
   }

   public BlockPos getRoomMax() {
      return this.roomMax;
   }

   /**
    * Runs only for server players; unknown button ids are ignored.
    */
   public void handleMenuButton(Player player, int buttonId) {
      if (player instanceof ServerPlayer serverPlayer) {
         if (buttonId == InputStatMenu.BUTTON_START_BUILD) {
            this.startBuild(serverPlayer);
         } else if (buttonId == InputStatMenu.BUTTON_START_TRIAL) {
            this.startTrial(serverPlayer);
         } else if (buttonId == InputStatMenu.BUTTON_ABORT_TRIAL) {
            this.abortTrial(serverPlayer);
         } else if (buttonId == InputStatMenu.BUTTON_REVERT_TO_ITEM_TEMPLATE) {
            this.revertMasterTemplate(serverPlayer);
         }
      }
   }

   /**
    * Advances the running trial by one tick and, once the phase timer reaches zero, decides
    * whether warmup moves on to counting, the trial stops, or counting finishes.
    */
   private void tickTrial() {
      if (this.status == STATUS_TRIAL) {
         if (this.trialTicksRemaining > 0) {
            this.trialTicksRemaining--;
            // Syncs only on whole seconds to limit packets; with 20 ticks per second and 100 ticks
            // left, updates go out at 80, 60, 40, 20 and 0.
            if (this.trialTicksRemaining % TrialTemplateData.TICKS_PER_SECOND == 0) {
               this.setChangedAndSync();
            }
         }

         if (this.trialTicksRemaining <= 0) {
            // Waiting-for-input and warmup share one timeout: if any item arrived during it,
            // counting starts; otherwise the trial stops with aggressive cleanup and no template.
            if (this.trialPhase != TRIAL_PHASE_WAITING_INPUT && this.trialPhase != TRIAL_PHASE_WARMUP) {
               if (this.trialPhase == TRIAL_PHASE_COUNTING) {
                  this.finishTrial();
               }
            } else if (this.warmupAcceptedCount > 0) {
               this.startCountingPhase();
            } else {
               this.stopTrialWithoutTemplate("No output detected during warmup. Trial stopped.", "warmup_timeout_no_input", true);
            }
         }
      }
   }

   /**
    * Needs the compact dimension and no running trial, then rescans the room. Counters are reset,
    * but lastRunCount and lastMaterialTypes are kept so the last result stays visible.
    */
   private void startBuild(ServerPlayer player) {
      if (this.level != null && CompactRoomScanner.isCompactWorld(this.level)) {
         // setError leaves a running trial untouched, so this only reports the message.
         if (this.status == STATUS_TRIAL) {
            this.setError("Trial is running. Cannot start building now.");
         } else {
            Optional<RoomBounds> bounds = CompactRoomScanner.findRoomBounds(this.level, this.worldPosition);
            if (bounds.isEmpty()) {
               this.setError("Could not detect a complete compact room boundary.");
            } else {
               RoomBounds room = bounds.get();
               this.status = STATUS_BUILDING;
               this.trialPhase = TRIAL_PHASE_NONE;
               this.trialTicksRemaining = 0;
               this.acceptedCount = 0;
               this.warmupAcceptedCount = 0;
               this.roomMin = room.min();
               this.roomMax = room.max();
               this.statusMessage = "Room detected. Building mode enabled.";
               RuntimeExportLogger.log(
                  "INPUT_STAT",
                  "start_build player="
                     + RuntimeExportLogger.describePlayer(player)
                     + " pos="
                     + RuntimeExportLogger.describePos(this.worldPosition)
                     + " bounds="
                     + RuntimeExportLogger.describeBounds(room)
               );
               // The room's shared trial state is switched first, then block entities in the room
               // are refreshed so they see the new mode.
               CompactTrialState.enterBuilding(player.getServer(), (ServerLevel)this.level, room);
               TrialStateBlockEntityRefresher.refreshRoom((ServerLevel)this.level, room, "start_build");
               player.displayClientMessage(Component.literal(this.statusMessage), true);
               this.setChangedAndSync();
            }
         }
      } else {
         this.setError("Only usable inside the compact dimension.");
      }
   }

   /**
    * Checks run in order: certified template present, output allowed by TrialItemRules, server
    * level in building status, and the room allowing players to build. Any failure calls setError,
    * which sets STATUS_ERROR, so startBuild must run again before a new trial.
    */
   private void startTrial(ServerPlayer player) {
      if (this.level != null && CompactRoomScanner.isCompactWorld(this.level)) {
         if (!this.hasSample()) {
            this.setError("Insert a certified item template first.");
         } else if (!this.isSampleSimulatable()) {
            this.setError("This item template cannot be simulated in trial mode.");
         } else if (this.level instanceof ServerLevel level && this.status == STATUS_BUILDING && CompactTrialState.canPlayersBuild(level, this.worldPosition)) {
            // Bounds are rescanned rather than reused from startBuild, since the room may have
            // changed while building.
            Optional<RoomBounds> bounds = CompactRoomScanner.findRoomBounds(this.level, this.worldPosition);
            if (bounds.isEmpty()) {
               this.setError("Could not detect a complete compact room boundary before trial start.");
            } else {
               RoomBounds room = bounds.get();
               // Taken before any phase starts, so every block that appears later on a position
               // that was air counts as trial-generated and is removed afterwards.
               this.captureTrialAirSnapshot(room);
               this.status = STATUS_TRIAL;
               this.trialPhase = TRIAL_PHASE_WAITING_INPUT;
               // A trial always begins in the waiting phase with the full warmup time; the first
               // accepted item moves it to warmup without resetting this timer.
               this.trialTicksRemaining = this.warmupTicks();
               this.acceptedCount = 0;
               this.lastRunCount = 0;
               this.lastMaterialTypes = 0;
               this.warmupAcceptedCount = 0;
               this.roomMin = room.min();
               this.roomMax = room.max();
               this.trialPlayerId = player.getUUID();
               // Saved before the switch to spectator below, so restoreTrialPlayer can give back
               // the earlier mode.
               this.previousGameTypeId = player.gameMode.getGameModeForPlayer().getId();
               this.statusMessage = "Entered spectator mode. Warmup started for " + this.warmupSeconds() + "s.";
               RuntimeExportLogger.log(
                  "INPUT_STAT",
                  "start_trial player="
                     + RuntimeExportLogger.describePlayer(player)
                     + " pos="
                     + RuntimeExportLogger.describePos(this.worldPosition)
                     + " bounds="
                     + RuntimeExportLogger.describeBounds(room)
                     + " sample="
                     + RuntimeExportLogger.describeItem(this.sampleOutputStack())
                     + " total_seconds="
                     + this.totalTrialSeconds()
                     + " warmup_seconds="
                     + this.warmupSeconds()
                     + " counting_seconds="
                     + this.countingSeconds()
               );
               CompactTrialState.startTrial(player.getServer(), level, room);
               TrialStateBlockEntityRefresher.refreshRoom(level, room, "start_trial");
               player.setGameMode(GameType.SPECTATOR);
               player.displayClientMessage(Component.literal(this.statusMessage), true);
               this.setChangedAndSync();
            }
         } else {
            this.setError("Enter building mode before starting the trial.");
         }
      } else {
         this.setError("Trials can only start inside the compact dimension.");
      }
   }

   /**
    * Clears the room through TrialInventoryCleaner and zeroes acceptedCount, so nothing produced
    * during warmup counts. Returns how many entries were cleared; it stays 0 outside a server
    * level.
    */
   private int startCountingPhaseInternal() {
      int clearedWarmup = 0;
      if (this.level instanceof ServerLevel level) {
         clearedWarmup = TrialInventoryCleaner.clearRoomForCountingStart(level, new RoomBounds(this.roomMin, this.roomMax));
      }

      this.trialPhase = TRIAL_PHASE_COUNTING;
      this.trialTicksRemaining = this.countingTicks();
      this.acceptedCount = 0;
      this.statusMessage = "Warmup stable. Counting for " + this.countingSeconds() + "s.";
      if (clearedWarmup > 0) {
         this.statusMessage = this.statusMessage + " Warmup cleanup cleared " + clearedWarmup + " entries.";
      }

      RuntimeExportLogger.log(
         "INPUT_STAT",
         "counting_start pos="
            + RuntimeExportLogger.describePos(this.worldPosition)
            + " warmup_items="
            + this.warmupAcceptedCount
            + " counting_seconds="
            + this.countingSeconds()
            + " cleared_warmup="
            + clearedWarmup
      );
      this.setChangedAndSync();
      return clearedWarmup;
   }

   /**
    * Splits off the cleanup count so the trial player also gets it as an action-bar message.
    */
   private void startCountingPhase() {
      int clearedWarmup = this.startCountingPhaseInternal();
      String message = "Warmup cleanup cleared " + clearedWarmup + " entries.";
      RuntimeExportLogger.log("INPUT_STAT", "warmup_cleanup_result pos=" + RuntimeExportLogger.describePos(this.worldPosition) + " cleared=" + clearedWarmup);
      this.notifyTrialPlayer(message);
   }

   /**
    * Ends a full counting phase. The order matters: lastRunCount is copied before
    * enterBuildingState zeroes acceptedCount, and trial-made blocks are removed before the
    * template scan, so blocks produced during the trial are not counted as factory materials.
    */
   private void finishTrial() {
      RoomBounds room = new RoomBounds(this.roomMin, this.roomMax);
      this.status = STATUS_BUILDING;
      this.trialPhase = TRIAL_PHASE_NONE;
      this.trialTicksRemaining = 0;
      this.lastRunCount = this.acceptedCount;
      int clearedGenerated = 0;
      int clearedRoom = 0;
      if (this.level instanceof ServerLevel level) {
         clearedGenerated = this.clearTrialGeneratedBlocks(level);
      }

      // Also sets lastMaterialTypes, which the status message below reads.
      this.writeCertifiedTemplate();
      // For example, 120 items over 60 counting seconds with 5 material types reads "Received 120
      // items in 60s, materials 5. Returned to building mode."
      this.statusMessage = "Received " + this.lastRunCount + " items in " + this.countingSeconds() + "s";
      if (this.lastMaterialTypes > 0) {
         this.statusMessage = this.statusMessage + ", materials " + this.lastMaterialTypes;
      }

      if (clearedGenerated > 0) {
         this.statusMessage = this.statusMessage + ", cleared generated blocks " + clearedGenerated;
      }

      if (this.level instanceof ServerLevel level) {
         // Aggressive cleanup runs after the template is written, so it cannot affect the scan.
         clearedRoom = TrialInventoryCleaner.clearRoomAggressive(level, room);
      }

      if (clearedRoom > 0) {
         this.statusMessage = this.statusMessage + ", cleared room entries " + clearedRoom;
      }

      this.statusMessage = this.statusMessage + ". Returned to building mode.";
      RuntimeExportLogger.log(
         "INPUT_STAT",
         "finish_trial pos="
            + RuntimeExportLogger.describePos(this.worldPosition)
            + " sample="
            + RuntimeExportLogger.describeItem(this.sampleOutputStack())
            + " output="
            + this.lastRunCount
            + " material_types="
            + this.lastMaterialTypes
            + " cleared_generated="
            + clearedGenerated
            + " cleared_room="
            + clearedRoom
      );
      // Must run before enterBuildingState, which clears trialPlayerId; it also shows the finished
      // status message to the player.
      this.restoreTrialPlayer();
      if (this.level instanceof ServerLevel level) {
         this.enterBuildingState(level, room, this.statusMessage, "finish_trial");
      }

      this.warmupAcceptedCount = 0;
      this.trialAirSnapshot = new long[0];
      this.setChangedAndSync();
   }

   /**
    * Does nothing outside a trial. Uses the non-aggressive room cleanup, unlike the warmup
    * timeout.
    */
   private void abortTrial(ServerPlayer player) {
      if (this.status == STATUS_TRIAL) {
         this.stopTrialWithoutTemplate("Trial aborted. Factory template was not written.", "abort_trial player=" + RuntimeExportLogger.describePlayer(player), false);
      }
   }

   /**
    * Acts only when the sample slot holds a factory master template. An empty conversion result
    * leaves the slot unchanged and reports an error.
    */
   private void revertMasterTemplate(ServerPlayer player) {
      ItemStack sample = this.inputContainer.getItem(SAMPLE_SLOT);
      if (TrialTemplateData.isFactoryMasterTemplate(sample)) {
         ItemStack reverted = TrialTemplateData.createItemTemplateFromCertifiedTemplate(sample);
         if (reverted.isEmpty()) {
            this.setError("Failed to revert the factory master template.");
            return;
         }

         this.inputContainer.setItem(SAMPLE_SLOT, reverted);
         this.statusMessage = "Factory master template reverted to certified item template.";
         RuntimeExportLogger.log(
            "INPUT_STAT",
            "revert_master_template player=" + RuntimeExportLogger.describePlayer(player) + " pos=" + RuntimeExportLogger.describePos(this.worldPosition)
         );
         player.displayClientMessage(Component.literal(this.statusMessage), true);
         this.setChangedAndSync();
      }
   }

   /**
    * Scans the room for materials, nested templates, inputs, energy per tick and stress, then
    * packs them with the counting time and lastRunCount into a certified template. Needs a
    * certified item template in the sample slot; otherwise nothing is written and
    * lastMaterialTypes keeps its old value.
    */
   private void writeCertifiedTemplate() {
      if (this.level != null && this.hasSample()) {
         RoomBounds bounds = new RoomBounds(this.roomMin, this.roomMax);
         FactoryMaterialScanner.FactoryMaterialScanResult materialScan = FactoryMaterialScanner.scanDetailed(this.level, bounds);
         Map<net.minecraft.resources.ResourceLocation, Integer> materials = materialScan.materials();
         Map<net.minecraft.resources.ResourceLocation, Integer> inputs = FactoryInputScanner.scan(this.level, bounds);
         int energyPerTick = FactoryEnergyScanner.scan(this.level, bounds);
         double actualStress = FactoryStressScanner.scan(this.level, bounds).actualStress();
         this.lastMaterialTypes = materials.size();
         RuntimeExportLogger.log(
            "INPUT_STAT",
            "write_template pos="
               + RuntimeExportLogger.describePos(this.worldPosition)
               + " sample="
               + RuntimeExportLogger.describeItem(this.sampleOutputStack())
               + " material_types="
               + materials.size()
               + " input_types="
               + inputs.size()
               + " energy_per_tick="
               + energyPerTick
               + " stress_requirement="
               + TrialTemplateData.formatDecimal(actualStress)
               + " output="
               + this.lastRunCount
               + " trial_seconds="
               + this.countingSeconds()
         );
         // sampleOutputStack reads the sample slot, so it must be evaluated here, before the slot
         // is overwritten below.
         ItemStack certified = TrialTemplateData.createCertifiedTemplate(
            this.sampleOutputStack(),
            this.countingSeconds(),
            this.lastRunCount,
            materials,
            new ArrayList<>(materialScan.nestedTemplates().values()),
            inputs,
            energyPerTick,
            actualStress
         );
         this.inputContainer.setItem(SAMPLE_SLOT, certified);
         this.inputContainer.setItem(TEMPLATE_SLOT, ItemStack.EMPTY);
      }
   }

   /**
    * Searches only players in this level. The mode is restored only if the player is still a
    * spectator, and the stored id is cleared even when no player was found.
    */
   private void restoreTrialPlayer() {
      if (this.level instanceof ServerLevel level && this.trialPlayerId != null) {
         ServerPlayer player = level.players()
            .stream()
            .filter(candidate -> candidate.getUUID().equals(this.trialPlayerId))
            .findFirst()
            .orElse(null);
         if (player != null && player.gameMode.getGameModeForPlayer() == GameType.SPECTATOR) {
            player.setGameMode(GameType.byId(this.previousGameTypeId));
            player.displayClientMessage(Component.literal(this.statusMessage), true);
         }

         this.trialPlayerId = null;
      }
   }

   /**
    * Silently skips blank messages and players who are not in this level.
    */
   private void notifyTrialPlayer(String message) {
      if (this.level instanceof ServerLevel level && this.trialPlayerId != null && message != null && !message.isBlank()) {
         ServerPlayer player = level.players()
            .stream()
            .filter(candidate -> candidate.getUUID().equals(this.trialPlayerId))
            .findFirst()
            .orElse(null);
         if (player != null) {
            player.displayClientMessage(Component.literal(message), true);
         }
      }
   }

   // Bit index runs x fastest, then z, then y.
   private void captureTrialAirSnapshot(RoomBounds bounds) {
      if (this.level == null) {
         this.trialAirSnapshot = new long[0];
      } else {
         // Each position gets one bit; in a room from (0,0,0) to (2,1,3), with width 3 and depth
         // 4, position (1,1,2) maps to bit 1*12 + 2*3 + 1 = 19.
         BitSet airBits = new BitSet(roomVolume(bounds));
         BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
         int index = 0;

         for (int y = bounds.min().getY(); y <= bounds.max().getY(); y++) {
            for (int z = bounds.min().getZ(); z <= bounds.max().getZ(); z++) {
               for (int x = bounds.min().getX(); x <= bounds.max().getX(); x++) {
                  mutable.set(x, y, z);
                  if (this.level.isEmptyBlock(mutable)) {
                     airBits.set(index);
                  }

                  index++;
               }
            }
         }

         // toLongArray drops trailing zero words, so a room with no air stores an empty array and
         // later cleanup returns 0.
         this.trialAirSnapshot = airBits.toLongArray();
      }
   }

   /**
    * Replaces with air every position that was air in the snapshot but holds a block now, and
    * returns how many were replaced. It decodes bits with the current roomMin and roomMax, which
    * must still be the bounds used when the snapshot was taken.
    */
   private int clearTrialGeneratedBlocks(ServerLevel level) {
      if (this.trialAirSnapshot.length == 0) {
         return 0;
      } else {
         RoomBounds bounds = new RoomBounds(this.roomMin, this.roomMax);
         BitSet airBits = BitSet.valueOf(this.trialAirSnapshot);
         int width = bounds.max().getX() - bounds.min().getX() + 1;
         int depth = bounds.max().getZ() - bounds.min().getZ() + 1;
         int cleared = 0;

         for (int bit = airBits.nextSetBit(0); bit >= 0; bit = airBits.nextSetBit(bit + 1)) {
            // Reverses the snapshot order: bit 19 with width 3 and depth 4 gives x 1, then 6 / 4
            // gives z 2 and y 1.
            int xOffset = bit % width;
            int xz = bit / width;
            int zOffset = xz % depth;
            int yOffset = xz / depth;
            BlockPos pos = new BlockPos(
               bounds.min().getX() + xOffset,
               bounds.min().getY() + yOffset,
               bounds.min().getZ() + zOffset
            );
            // Positions that are still air are skipped, and only successful setBlock calls are
            // counted.
            if (!level.getBlockState(pos).isAir() && level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
               cleared++;
            }
         }

         return cleared;
      }
   }

   /**
    * Clamps to 0 when a min corner lies past a max corner on one axis, for example the origin
    * defaults before any room is detected.
    */
   private static int roomVolume(RoomBounds bounds) {
      return Math.max(
         0,
         (bounds.max().getX() - bounds.min().getX() + 1)
            * (bounds.max().getY() - bounds.min().getY() + 1)
            * (bounds.max().getZ() - bounds.min().getZ() + 1)
      );
   }

   /**
    * Outside a trial, phase and counters are reset; room bounds and lastRunCount stay.
    */
   private void setError(String message) {
      // A running trial keeps going, so a repeated click only shows the message.
      if (this.status != STATUS_TRIAL) {
         this.status = STATUS_ERROR;
         this.trialPhase = TRIAL_PHASE_NONE;
         this.trialTicksRemaining = 0;
         this.warmupAcceptedCount = 0;
      }
      this.statusMessage = message;
      this.setChangedAndSync();
   }

   public boolean hasFactoryMasterTemplate() {
      return TrialTemplateData.isFactoryMasterTemplate(this.inputContainer.getItem(SAMPLE_SLOT));
   }

   /**
    * Requires both a certified item template and a non-empty output stack read from it.
    */
   private boolean hasSample() {
      return TrialTemplateData.isCertifiedItemTemplate(this.inputContainer.getItem(SAMPLE_SLOT)) && !this.sampleOutputStack().isEmpty();
   }

   private boolean isSampleSimulatable() {
      ItemStack sample = this.sampleOutputStack();
      return !sample.isEmpty() && TrialItemRules.canSimulate(sample);
   }

   /**
    * Produces a one-item copy of the template's output, or an empty stack when the slot does not
    * hold a certified item template; trial matching and logging use this.
    */
   private ItemStack sampleOutputStack() {
      ItemStack sample = this.inputContainer.getItem(SAMPLE_SLOT);
      if (!TrialTemplateData.isCertifiedItemTemplate(sample)) {
         return ItemStack.EMPTY;
      } else {
         return TrialTemplateData.createItemTemplateOutputStack(sample, 1);
      }
   }

   /**
    * Accepts only while this block and the room state both report a running trial, the stack
    * matches the sample output in item and components, and a fresh room scan still contains this
    * block. The room is rescanned on every insertion check.
    */
   private boolean canAcceptAutomation(ItemStack stack) {
      if (this.level != null && this.status == STATUS_TRIAL && !stack.isEmpty()) {
         if (this.level instanceof ServerLevel serverLevel && CompactTrialState.isTrialRunning(serverLevel, this.worldPosition)) {
            ItemStack sample = this.sampleOutputStack();
            if (!sample.isEmpty() && ItemStack.isSameItemSameComponents(sample, stack)) {
               Optional<RoomBounds> bounds = CompactRoomScanner.findRoomBounds(this.level, this.worldPosition);
               return bounds.isPresent() && bounds.get().contains(this.worldPosition);
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * The first accepted batch in the waiting phase moves the trial to warmup and sets
    * warmupAcceptedCount to that batch size; later batches add to the current phase's counter. For
    * example, 4 items then 3 items during warmup leave warmupAcceptedCount at 7.
    */
   private void acceptAutomationItems(int count) {
      if (count > 0) {
         if (this.trialPhase == TRIAL_PHASE_WAITING_INPUT) {
            // warmupTicks never returns less than MIN_PHASE_TICKS, so the branch below runs only
            // if that floor is changed.
            if (this.warmupTicks() <= 0) {
               this.trialPhase = TRIAL_PHASE_COUNTING;
               this.trialTicksRemaining = this.countingTicks();
               this.acceptedCount = this.acceptedCount + count;
               this.statusMessage = "First output detected. Counting started.";
            } else {
               this.trialPhase = TRIAL_PHASE_WARMUP;
               this.warmupAcceptedCount = count;
               this.statusMessage = "First output detected. Warmup observation continues.";
            }
         } else if (this.trialPhase == TRIAL_PHASE_WARMUP) {
            this.warmupAcceptedCount = this.warmupAcceptedCount + count;
         } else if (this.trialPhase == TRIAL_PHASE_COUNTING) {
            this.acceptedCount = this.acceptedCount + count;
         }

         this.setChangedAndSync();
      }
   }

   /**
    * Server side only. Each non-empty slot is dropped as a copy and then emptied.
    */
   public void dropStoredItems() {
      if (this.level != null && !this.level.isClientSide) {
         for (int slot = 0; slot < this.inputContainer.getContainerSize(); slot++) {
            ItemStack stack = this.inputContainer.getItem(slot);
            if (!stack.isEmpty()) {
               Block.popResource(this.level, this.worldPosition, stack.copy());
               this.inputContainer.setItem(slot, ItemStack.EMPTY);
            }
         }
      }
   }

   /**
    * Drops both slots, not only the sample slot.
    */
   public void dropSampleItem() {
      this.dropStoredItems();
   }

   /**
    * Marks the data dirty for saving and sends a client update; state changes above depend on this
    * to reach the menu screen.
    */
   private void setChangedAndSync() {
      this.setChanged();
      if (this.level != null && !this.level.isClientSide) {
         BlockState state = this.getBlockState();
         this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
      }
   }

   public Component getDisplayName() {
      return Component.translatable("container.ggg_moduleworks.input_stat_block");
   }

   public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
      return new InputStatMenu(containerId, inventory, this);
   }

   /**
    * The same data goes into the client update tag, so every field written here is also visible to
    * clients.
    */
   @Override
   protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.saveAdditional(tag, registries);
      tag.put("InputItems", this.inputContainer.createTag(registries));
      tag.putInt("Status", this.status);
      tag.putInt("TrialTicksRemaining", this.trialTicksRemaining);
      tag.putInt("AcceptedCount", this.acceptedCount);
      tag.putInt("LastRunCount", this.lastRunCount);
      tag.putInt("LastMaterialTypes", this.lastMaterialTypes);
      tag.putInt("TrialPhase", this.trialPhase);
      tag.putInt("WarmupAcceptedCount", this.warmupAcceptedCount);
      tag.putString("StatusMessage", this.statusMessage);
      tag.putIntArray("RoomMin", new int[]{this.roomMin.getX(), this.roomMin.getY(), this.roomMin.getZ()});
      tag.putIntArray("RoomMax", new int[]{this.roomMax.getX(), this.roomMax.getY(), this.roomMax.getZ()});
      if (this.trialPlayerId != null) {
         tag.putUUID("TrialPlayer", this.trialPlayerId);
      }

      tag.putInt("PreviousGameTypeId", this.previousGameTypeId);
      tag.putLongArray("TrialAirSnapshot", this.trialAirSnapshot);
   }

   @Override
   protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
      super.loadAdditional(tag, registries);
      // When the "InputItems" key is missing, the items are read from a "Sample" list instead.
      if (tag.contains("InputItems")) {
         this.inputContainer.fromTag(tag.getList("InputItems", Tag.TAG_COMPOUND), registries);
      } else {
         this.inputContainer.fromTag(tag.getList("Sample", Tag.TAG_COMPOUND), registries);
      }

      this.status = tag.getInt("Status");
      this.trialTicksRemaining = tag.getInt("TrialTicksRemaining");
      this.acceptedCount = tag.getInt("AcceptedCount");
      this.lastRunCount = tag.getInt("LastRunCount");
      this.lastMaterialTypes = tag.getInt("LastMaterialTypes");
      // When no phase was saved, a running trial resumes in counting and any other status gets no
      // phase.
      this.trialPhase = tag.contains("TrialPhase") ? tag.getInt("TrialPhase") : (this.status == STATUS_TRIAL ? TRIAL_PHASE_COUNTING : TRIAL_PHASE_NONE);
      this.warmupAcceptedCount = tag.getInt("WarmupAcceptedCount");
      this.statusMessage = tag.getString("StatusMessage");
      this.roomMin = readBlockPos(tag.getIntArray("RoomMin"));
      this.roomMax = readBlockPos(tag.getIntArray("RoomMax"));
      // Absent keys give no trial player and a survival default, matching the constructor.
      this.trialPlayerId = tag.hasUUID("TrialPlayer") ? tag.getUUID("TrialPlayer") : null;
      this.previousGameTypeId = tag.contains("PreviousGameTypeId") ? tag.getInt("PreviousGameTypeId") : GameType.SURVIVAL.getId();
      this.trialAirSnapshot = tag.getLongArray("TrialAirSnapshot");
   }

   @Override
   public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
      CompoundTag tag = super.getUpdateTag(registries);
      this.saveAdditional(tag, registries);
      return tag;
   }

   @Override
   public ClientboundBlockEntityDataPacket getUpdatePacket() {
      // The packet is built from getUpdateTag, so sendBlockUpdated delivers all fields.
      return ClientboundBlockEntityDataPacket.create(this);
   }

   /**
    * Used only in the start log line; the phase lengths come from the tick settings below.
    */
   private int totalTrialSeconds() {
      return GggCompactMachinesConfig.trialSeconds();
   }

   private int warmupTicks() {
      return Math.max(MIN_PHASE_TICKS, GggCompactMachinesConfig.trialWarmupTicks());
   }

   private int countingTicks() {
      return Math.max(MIN_PHASE_TICKS, GggCompactMachinesConfig.trialCountingTicks());
   }

   /**
    * Integer division truncates, so 50 warmup ticks at 20 per second show as 2 seconds.
    */
   private int warmupSeconds() {
      return this.warmupTicks() / TrialTemplateData.TICKS_PER_SECOND;
   }

   private int countingSeconds() {
      return this.countingTicks() / TrialTemplateData.TICKS_PER_SECOND;
   }

   /**
    * Ends a trial without writing a template. lastRunCount takes acceptedCount, which is 0 when
    * the stop comes during warmup. The flag picks TrialInventoryCleaner.clearRoomAggressive or
    * clearRoom and also chooses the refresh reason.
    */
   private void stopTrialWithoutTemplate(String statusMessage, String logEvent, boolean aggressiveCleanup) {
      RoomBounds room = new RoomBounds(this.roomMin, this.roomMax);
      this.status = STATUS_BUILDING;
      this.trialPhase = TRIAL_PHASE_NONE;
      this.trialTicksRemaining = 0;
      this.lastRunCount = this.acceptedCount;
      int clearedGenerated = 0;
      int clearedRoom = 0;
      if (this.level instanceof ServerLevel level) {
         clearedGenerated = this.clearTrialGeneratedBlocks(level);
      }

      this.statusMessage = statusMessage;
      if (clearedGenerated > 0) {
         this.statusMessage = this.statusMessage + " Cleared generated blocks: " + clearedGenerated + ".";
      }

      if (this.level instanceof ServerLevel level) {
         clearedRoom = aggressiveCleanup ? TrialInventoryCleaner.clearRoomAggressive(level, room) : TrialInventoryCleaner.clearRoom(level, room);
      }

      if (clearedRoom > 0) {
         this.statusMessage = this.statusMessage + " Cleared room entries: " + clearedRoom + ".";
      }

      this.statusMessage = this.statusMessage + " Returned to building mode.";
      RuntimeExportLogger.log(
         "INPUT_STAT",
         logEvent
            + " pos="
            + RuntimeExportLogger.describePos(this.worldPosition)
            + " observed="
            + this.acceptedCount
            + " cleared_generated="
            + clearedGenerated
            + " cleared_room="
            + clearedRoom
            + " aggressive_cleanup="
            + aggressiveCleanup
      );
      this.restoreTrialPlayer();
      if (this.level instanceof ServerLevel level) {
         this.enterBuildingState(level, room, this.statusMessage, aggressiveCleanup ? "stop_trial_aggressive" : "stop_trial");
      }

      this.warmupAcceptedCount = 0;
      this.trialAirSnapshot = new long[0];
      this.setChangedAndSync();
   }

   /**
    * Resets all trial fields, including trialPlayerId, so callers restore the player first. It
    * does not sync; callers call setChangedAndSync afterwards.
    */
   private void enterBuildingState(ServerLevel level, RoomBounds room, String message, String reason) {
      this.status = STATUS_BUILDING;
      this.trialPhase = TRIAL_PHASE_NONE;
      this.trialTicksRemaining = 0;
      this.acceptedCount = 0;
      this.warmupAcceptedCount = 0;
      this.roomMin = room.min();
      this.roomMax = room.max();
      this.trialPlayerId = null;
      this.trialAirSnapshot = new long[0];
      this.statusMessage = message;
      CompactTrialState.enterBuilding(level.getServer(), level, room);
      TrialStateBlockEntityRefresher.refreshRoom(level, room, reason);
   }

   /**
    * Walks every position in the room and resets the first input stat block not running a trial;
    * blocks in a trial are skipped. Returns false when no such block exists.
    */
   public static boolean restoreRoomToBuilding(ServerLevel level, RoomBounds room, String reason) {
      for (BlockPos pos : BlockPos.betweenClosed(room.min(), room.max())) {
         if (level.getBlockEntity(pos) instanceof InputStatBlockEntity inputStat && inputStat.status != STATUS_TRIAL) {
            inputStat.enterBuildingState(level, room, "Detected an existing trial room. Building mode restored automatically.", reason);
            inputStat.setChangedAndSync();
            RuntimeExportLogger.log(
               "INPUT_STAT",
               "restore_building_state reason="
                  + reason
                  + " pos="
                  + RuntimeExportLogger.describePos(inputStat.getBlockPos())
                  + " bounds="
                  + RuntimeExportLogger.describeBounds(room)
            );
            return true;
         }
      }

      return false;
   }

   /**
    * Any array that is not exactly three ints, including the empty array for a missing key, yields
    * the origin.
    */
   private static BlockPos readBlockPos(int[] values) {
      return values.length != 3 ? BlockPos.ZERO : new BlockPos(values[0], values[1], values[2]);
   }

   /**
    * Exposes one virtual slot that always looks empty and never yields items; accepted stacks are
    * counted and consumed whole.
    */
   private final class TrialInputHandler implements IItemHandler {
      @Override
      public int getSlots() {
         return 1;
      }

      @Override
      public ItemStack getStackInSlot(int slot) {
         return ItemStack.EMPTY;
      }

      @Override
      public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
         // A simulated insert reports full acceptance without counting, so only a real insert
         // changes the counters.
         if (slot == 0 && !stack.isEmpty() && InputStatBlockEntity.this.canAcceptAutomation(stack)) {
            if (!simulate) {
               InputStatBlockEntity.this.acceptAutomationItems(stack.getCount());
            }

            return ItemStack.EMPTY;
         } else {
            return stack;
         }
      }

      @Override
      public ItemStack extractItem(int slot, int amount, boolean simulate) {
         return ItemStack.EMPTY;
      }

      @Override
      public int getSlotLimit(int slot) {
         // The slot stays empty because accepted items are consumed, so this limit never restricts
         // how many items are counted.
         return 64;
      }

      @Override
      public boolean isItemValid(int slot, ItemStack stack) {
         return slot == 0 && InputStatBlockEntity.this.canAcceptAutomation(stack);
      }
   }
}
