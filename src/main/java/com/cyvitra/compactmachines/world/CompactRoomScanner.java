/*
 * Finds the interior box of a room by walking outward from a position along each of the six axes
 * until it meets a wall block. The scan works only in the compactmachines:compact_world dimension.
 * findRoomBounds runs findWall once per direction, and findWall tests each block with
 * isCompactWall. All six scans must find a wall. If any of them fails, there are no bounds.
 */
package com.cyvitra.compactmachines.world;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Locates room bounds by scanning wall blocks outward from a starting position.
 */
public final class CompactRoomScanner {
    private static final ResourceLocation COMPACT_WORLD = ResourceLocation.fromNamespaceAndPath("compactmachines", "compact_world");
    private static final ResourceLocation WALL = ResourceLocation.fromNamespaceAndPath("compactmachines", "wall");
    private static final ResourceLocation SOLID_WALL = ResourceLocation.fromNamespaceAndPath("compactmachines", "solid_wall");
    /**
     * A wall more than 128 blocks from the origin along an axis counts as missing, and then the
     * whole room lookup returns empty.
     */
    private static final int MAX_SCAN_DISTANCE = 128;

    private CompactRoomScanner() {
    }

    /**
     * Matches on the dimension's resource location only, so any level using that dimension id
     * counts as compact.
     */
    public static boolean isCompactWorld(Level level) {
        return level.dimension().location().equals(COMPACT_WORLD);
    }

    public static boolean isCompactWorld(ResourceKey<Level> dimension) {
        return dimension.location().equals(COMPACT_WORLD);
    }

    /**
     * Scans all six cardinal directions from origin to find enclosing walls.
     * Returns the room's interior bounds, or empty if walls are missing or unreachable.
     */
    public static Optional<RoomBounds> findRoomBounds(Level level, BlockPos origin) {
        if (!isCompactWorld(level)) {
            return Optional.empty();
        }

        Integer wallWest = findWall(level, origin, Direction.WEST);
        Integer wallEast = findWall(level, origin, Direction.EAST);
        Integer wallDown = findWall(level, origin, Direction.DOWN);
        Integer wallUp = findWall(level, origin, Direction.UP);
        Integer wallNorth = findWall(level, origin, Direction.NORTH);
        Integer wallSouth = findWall(level, origin, Direction.SOUTH);

        if (wallWest == null || wallEast == null || wallDown == null || wallUp == null || wallNorth == null || wallSouth == null) {
            return Optional.empty();
        }

        // Room interior is strictly between the wall faces.
        BlockPos minInclusive = new BlockPos(wallWest + 1, wallDown + 1, wallNorth + 1);
        // For example, walls found at x=10 and x=20 give an interior x range of 11 to 19
        // inclusive. The same applies on the y and z axes.
        BlockPos maxInclusive = new BlockPos(wallEast - 1, wallUp - 1, wallSouth - 1);

        if (minInclusive.getX() > maxInclusive.getX()
                || minInclusive.getY() > maxInclusive.getY()
                || minInclusive.getZ() > maxInclusive.getZ()) {
            return Optional.empty();
        }

        return Optional.of(new RoomBounds(minInclusive, maxInclusive));
    }

    /**
     * Walks a single mutable cursor from the block next to the origin outward. The origin block
     * itself is never tested. The result is the wall's coordinate on the direction's axis, or
     * null.
     */
    private static Integer findWall(Level level, BlockPos origin, Direction direction) {
        BlockPos.MutableBlockPos cursor = origin.mutable();
        for (int step = 1; step <= MAX_SCAN_DISTANCE; step++) {
            cursor.move(direction);
            // Stops at the first unloaded chunk and does not read its block. A room that crosses
            // into an unloaded chunk therefore has no bounds.
            if (!level.hasChunkAt(cursor)) {
                return null;
            }
            if (isCompactWall(level.getBlockState(cursor))) {
                // The wall's coordinate along the scanned axis.
                return switch (direction.getAxis()) {
                    case X -> cursor.getX();
                    case Y -> cursor.getY();
                    case Z -> cursor.getZ();
                };
            }
        }
        return null;
    }

    /**
     * Matches by registry id against the two wall ids. Air and every other block let the scan
     * continue.
     */
    private static boolean isCompactWall(BlockState state) {
        Block block = state.getBlock();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        return WALL.equals(id) || SOLID_WALL.equals(id);
    }
}
