// Stand-in for Minecraft's ServerLevel (host not served): a server-side level that ticks its block entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<BlockEntity, LevelChunk.BoundTickingBlockEntity<?>> tickers = new IdentityHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Map<String, CompoundTag> disk) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(disk);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        // Returns a copy, so edits never reach the level; Minecraft returns the level's own player
        // list.
        return (List<ServerPlayer>) (List<?>) new ArrayList<Player>(super.players());
    }

    /** One game tick: time moves on and every block entity with a server ticker ticks. */
    public void tick() {
        // Only game time and block entity tickers advance here; Minecraft's ServerLevel.tick also
        // ticks entities, weather and chunks.
        gameTime++;
        if (getClientCopy() != null) {
            getClientCopy().setGameTime(gameTime);
        }
        for (BlockEntity blockEntity : blockEntities()) {
            if (!blockEntity.isRemoved()) {
                tickers.computeIfAbsent(blockEntity, this::bind);
                LevelChunk.BoundTickingBlockEntity<?> ticker = tickers.get(blockEntity);
                if (ticker != null) {
                    ticker.tick();
                }
            }
        }
        tickers.keySet().removeIf(BlockEntity::isRemoved);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private LevelChunk.BoundTickingBlockEntity<?> bind(BlockEntity blockEntity) {
        if (!(blockEntity.getBlockState().getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntityTicker ticker = entityBlock.getTicker(this, blockEntity.getBlockState(), blockEntity.getType());
        return ticker == null ? null : new LevelChunk.BoundTickingBlockEntity(blockEntity, ticker);
    }
}
