// Stand-in for Minecraft's Entity (host not served): a level, a position and an id.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private Level level;
    private double x;
    private double y;
    private double z;
    private UUID uuid = UUID.randomUUID();
    private boolean removed;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public Direction getDirection() {
        // Always NORTH in this stub, while Minecraft derives the facing from the entity's yaw.
        return Direction.NORTH;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public Component getName() {
        return Component.literal(getClass().getSimpleName());
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
        level.removeEntity(this);
    }

    public boolean isShiftKeyDown() {
        // Always false here; Minecraft reads the entity's crouching flag.
        return false;
    }
}
