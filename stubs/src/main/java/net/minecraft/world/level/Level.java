// Stand-in for Minecraft's Level (host not served): block states, block entities, entities and game time,
// held in maps; a server level keeps its client copy in step through the block entities' update tags.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private Level clientCopy;

    public Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        // Null even for a server-side level here, where Minecraft's ServerLevel returns its
        // server.
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Sets the state; the old block's onRemove runs, a new block entity is made, and the client copy follows. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates run and the client copy is changed at
        // once, where Minecraft acts on the flags.
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old.equals(state)) {
            return false;
        }
        if (state.isAir()) {
            states.remove(key);
        } else {
            states.put(key, state);
        }
        if (!isClientSide) {
            old.onRemove(this, key, state, false);
        }
        BlockEntity present = blockEntities.get(key);
        if (present != null && old.is(state.getBlock())) {
            present.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock && present == null) {
            setBlockEntity(entityBlock.newBlockEntity(key, state));
        }
        if (clientCopy != null) {
            clientCopy.states.put(key, state);
            if (state.isAir()) {
                clientCopy.states.remove(key);
            }
            syncBlockEntity(key, true);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving, where Minecraft leaves the position's fluid in
        // place.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
        }
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }

    public List<BlockEntity> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** The server sends the block entity's update packet to the client copy. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (clientCopy != null) {
            syncBlockEntity(pos, false);
        }
    }

    private void syncBlockEntity(BlockPos pos, boolean fullTag) {
        BlockEntity server = blockEntities.get(pos);
        BlockEntity client = clientCopy.blockEntities.get(pos);
        if (server == null) {
            if (client != null) {
                clientCopy.removeBlockEntity(pos);
            }
            return;
        }
        if (client == null || client.getType() != server.getType()) {
            client = server.getType().create(pos, clientCopy.getBlockState(pos));
            clientCopy.setBlockEntity(client);
            fullTag = true;
        }
        if (fullTag) {
            client.handleUpdateTag(server.getUpdateTag(registryAccess()), registryAccess());
            return;
        }
        ClientboundBlockEntityDataPacket packet = server.getUpdatePacket();
        if (packet != null) {
            client.onDataPacket(packet, registryAccess());
        }
    }

    /** The host attaches the client's level to the server level the client player is in, as when chunks load. */
    public void attachClientCopy(Level client) {
        this.clientCopy = client;
        if (client != null) {
            client.states.clear();
            client.blockEntities.clear();
            client.states.putAll(states);
            client.gameTime = gameTime;
            for (BlockPos pos : List.copyOf(blockEntities.keySet())) {
                syncBlockEntity(pos, true);
            }
        }
    }

    public Level getClientCopy() {
        return clientCopy;
    }

    public boolean addFreshEntity(Entity entity) {
        // Always accepts the entity, and no join event runs that could cancel it as in NeoForge.
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            // An entity counts when its position lies in the area, where Minecraft tests its
            // bounding box against the area.
            if (entity != except && area.contains(entity.getX(), entity.getY(), entity.getZ()) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public List<Entity> getAllEntities() {
        return List.copyOf(entities);
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** Answers from the providers registered in RegisterCapabilitiesEvent for the block entity there. */
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockEntity blockEntity = getBlockEntity(pos);
        // Null wherever there is no block entity, while NeoForge also answers providers registered
        // for a block that has none.
        return blockEntity == null ? null : capability.getCapability(blockEntity, context);
    }
}
