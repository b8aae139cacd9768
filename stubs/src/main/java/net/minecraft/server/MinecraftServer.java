// Stand-in for Minecraft's MinecraftServer (host not served): the overworld and the compact world, ticked in
// the game's order, with start and stop events and a world store that outlives the server.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    /** The room mod's dimension. */
    public static final ResourceKey<Level> COMPACT_WORLD =
        ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("compactmachines", "compact_world"));

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();

    /** The world store maps each dimension to its saved data; hand the same map to a later server to load the world again. */
    public MinecraftServer(Map<String, Map<String, CompoundTag>> worldStore) {
        Bootstrap.bootStrap();
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, COMPACT_WORLD)) {
            levels.put(dimension, new ServerLevel(this, dimension, worldStore.computeIfAbsent(dimension.location().toString(), ignored -> new HashMap<>())));
        }
    }

    public MinecraftServer() {
        this(new HashMap<>());
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public void start() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** One tick: the pre event, every level's block entities, every player, then the post event. */
    public void tickServer() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        levels.values().forEach(ServerLevel::tick);
        for (ServerPlayer player : new ArrayList<>(playerList.getPlayers())) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void tickServer(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tickServer();
        }
    }

    /** Saves every level's data, then posts the stopped event. */
    public void stopServer() {
        levels.values().forEach(level -> level.getDataStorage().save());
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }
}
