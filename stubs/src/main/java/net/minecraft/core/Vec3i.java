// Stand-in for Minecraft's Vec3i (host not served): integer coordinates.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i other) {
        return y != other.y ? Integer.compare(y, other.y) : z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }

    /**
     * Prints [x, y, z], whereas Minecraft's Vec3i prints its class name with named x, y and z
     * fields.
     */
    @Override
    public String toString() {
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
