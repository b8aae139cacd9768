/*
 * Keeps one process-wide trial phase in static fields, plus an optional active room given by a
 * dimension key and bounds. The transition methods set the phase, either clear the room or record
 * it, and then log the change. The query methods check the phase; their position overloads also
 * require the position to lie inside the recorded room. All reads and writes go through these
 * static methods, so every caller sees the same phase.
 */
package com.cyvitra.compactmachines.world.trial;

import com.cyvitra.compactmachines.config.RuntimeExportLogger;
import com.cyvitra.compactmachines.world.RoomBounds;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class CompactTrialState {
    /**
     * Starts locked; reset returns to this value, so no building is allowed until a transition
     * method runs.
     */
    private static TrialPhase phase = TrialPhase.FROZEN_LOCKED;
    /**
     * Set together with activeBounds; when either is null no position counts as inside the active
     * room.
     */
    private static ResourceKey<Level> activeDimension;
    private static RoomBounds activeBounds;

    private CompactTrialState() {
    }

    public static TrialPhase phase() {
        return phase;
    }

    public static boolean canPlayersBuild() {
        return phase == TrialPhase.FROZEN_BUILDING;
    }

    /**
     * Unlike the no-argument form, this returns false everywhere after the no-room enterBuilding,
     * because isActiveRoom needs a recorded room.
     */
    public static boolean canPlayersBuild(ServerLevel level, BlockPos pos) {
        return phase == TrialPhase.FROZEN_BUILDING && isActiveRoom(level, pos);
    }

    public static boolean isTrialRunning() {
        return phase == TrialPhase.TRIAL_RUNNING;
    }

    public static boolean isTrialRunning(ServerLevel level, BlockPos pos) {
        return phase == TrialPhase.TRIAL_RUNNING && isActiveRoom(level, pos);
    }

    public static void reset(MinecraftServer server) {
        phase = TrialPhase.FROZEN_LOCKED;
        activeDimension = null;
        activeBounds = null;
        RuntimeExportLogger.log("TRIAL_STATE", "reset phase=" + phase);
    }

    public static void enterBuilding(MinecraftServer server) {
        phase = TrialPhase.FROZEN_BUILDING;
        activeDimension = null;
        activeBounds = null;
        RuntimeExportLogger.log("TRIAL_STATE", "enter_building phase=" + phase + " dimension=<none> bounds=<none>");
    }

    /**
     * Records the level's dimension key and the bounds, so later position checks are limited to
     * this one room.
     */
    public static void enterBuilding(MinecraftServer server, ServerLevel level, RoomBounds bounds) {
        phase = TrialPhase.FROZEN_BUILDING;
        activeDimension = level.dimension();
        activeBounds = bounds;
        RuntimeExportLogger.log("TRIAL_STATE", "enter_building phase=" + phase
                + " dimension=" + level.dimension().location()
                + " bounds=" + RuntimeExportLogger.describeBounds(bounds));
    }

    public static void startTrial(MinecraftServer server) {
        phase = TrialPhase.TRIAL_RUNNING;
        activeDimension = null;
        activeBounds = null;
        RuntimeExportLogger.log("TRIAL_STATE", "start_trial phase=" + phase + " dimension=<none> bounds=<none>");
    }

    public static void startTrial(MinecraftServer server, ServerLevel level, RoomBounds bounds) {
        phase = TrialPhase.TRIAL_RUNNING;
        activeDimension = level.dimension();
        activeBounds = bounds;
        RuntimeExportLogger.log("TRIAL_STATE", "start_trial phase=" + phase
                + " dimension=" + level.dimension().location()
                + " bounds=" + RuntimeExportLogger.describeBounds(bounds));
    }

    /**
     * Leaves the recorded room as it is; the position queries still return false because the phase
     * no longer matches either of them.
     */
    public static void finishTrial(MinecraftServer server) {
        phase = TrialPhase.TRIAL_FINISHED;
        RuntimeExportLogger.log("TRIAL_STATE", "finish_trial phase=" + phase);
    }

    /**
     * Both fields must be set. The dimension is compared by key before the bounds check, so the
     * same coordinates in another dimension do not match.
     */
    private static boolean isActiveRoom(ServerLevel level, BlockPos pos) {
        return activeDimension != null
                && activeBounds != null
                && activeDimension.equals(level.dimension())
                && activeBounds.contains(pos);
    }
}
