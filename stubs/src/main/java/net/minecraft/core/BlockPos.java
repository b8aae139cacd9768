// Stand-in for Minecraft's BlockPos (host not served): block coordinates, neighbours and boxes.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Integer block coordinates with neighbour lookups, a mutable subclass, and iteration over an
 * inclusive box in which x changes fastest, then y, then z.
 */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /**
     * A zero offset returns this same object. MutableBlockPos does not override this method, so a
     * zero offset of a mutable position returns the mutable itself, whereas Minecraft's mutable
     * offset always returns an immutable copy.
     */
    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos immutable() {
        return this;
    }

    public MutableBlockPos mutable() {
        return new MutableBlockPos(x, y, z);
    }

    public double distSqr(Vec3i other) {
        double dx = x - other.getX();
        double dy = y - other.getY();
        double dz = z - other.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** Every position of the box between the corners, inclusive; one mutable cursor is handed out, as in the host. */
    public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second) {
        int minX = Math.min(first.x, second.x);
        int minY = Math.min(first.y, second.y);
        int minZ = Math.min(first.z, second.z);
        int maxX = Math.max(first.x, second.x);
        int maxY = Math.max(first.y, second.y);
        int maxZ = Math.max(first.z, second.z);
        long total = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                long sizeX = maxX - minX + 1;
                long sizeY = maxY - minY + 1;
                cursor.set(minX + (int) (index % sizeX), minY + (int) (index / sizeX % sizeY), minZ + (int) (index / sizeX / sizeY));
                index++;
                return cursor;
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos set(Vec3i pos) {
            return set(pos.getX(), pos.getY(), pos.getZ());
        }

        public MutableBlockPos move(Direction direction) {
            return set(x + direction.getStepX(), y + direction.getStepY(), z + direction.getStepZ());
        }

        public MutableBlockPos move(int dx, int dy, int dz) {
            return set(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(x, y, z);
        }
    }
}
