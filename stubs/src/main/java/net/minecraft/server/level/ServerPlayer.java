// Stand-in for Minecraft's ServerPlayer (host not served): a player on the server; the local one is paired
// with the client's player, which gets the client menu and screen when a menu opens.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;
    private LocalPlayer clientPlayer;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        // As the host does offline: the player's id follows from the name, so it is the same at every log-in.
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    /** The host makes this the client's player: a client level copy of its level and a client-side player. */
    public LocalPlayer connectLocalClient() {
        Level clientLevel = new Level(level().dimension(), true);
        clientPlayer = new LocalPlayer(clientLevel, getName().getString(), gameMode::getGameModeForPlayer);
        clientPlayer.setPos(getX(), getY(), getZ());
        clientLevel.addFreshEntity(clientPlayer);
        serverLevel().attachClientCopy(clientLevel);
        inventoryMenu.setRemote(clientPlayer.inventoryMenu);
        inventoryMenu.broadcastChanges();
        Minecraft.getInstance().join(clientPlayer, clientLevel, this);
        return clientPlayer;
    }

    /** The plain open: the client builds its menu from the type alone, through the screen constructor. */
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buffer -> buffer.writeBlockPos(pos));
    }

    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        if (clientPlayer != null && extraDataWriter == null) {
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName());
            if (clientPlayer.containerMenu != clientPlayer.inventoryMenu) {
                menu.setRemote(clientPlayer.containerMenu);
                menu.broadcastChanges();
            }
        } else if (clientPlayer != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            extraDataWriter.accept(buffer);
            AbstractContainerMenu clientMenu = menu.getType().create(containerCounter, clientPlayer.getInventory(), buffer);
            menu.setRemote(clientMenu);
            clientPlayer.containerMenu = clientMenu;
            menu.broadcastChanges();
            Minecraft.getInstance().setScreen(MenuScreens.create(menu.getType(), clientMenu, clientPlayer.getInventory(), provider.getDisplayName()));
        }
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        if (clientPlayer != null) {
            clientPlayer.containerMenu = clientPlayer.inventoryMenu;
            Minecraft.getInstance().setScreen(null);
        }
    }

    /** One player tick: the tick events around the menu check and sync and the pickup of touched items. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        if (!isSpectator()) {
            AABB reach = new AABB(getX() - 1, getY() - 1, getZ() - 1, getX() + 2, getY() + 2, getZ() + 2);
            for (Entity entity : level().getEntities(this, reach, candidate -> candidate instanceof ItemEntity)) {
                ((ItemEntity) entity).playerTouch(this);
            }
        }
        inventoryMenu.broadcastChanges();
        containerMenu.broadcastChanges();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Tossing: the stack leaves the inventory as an item entity unless the toss event is cancelled. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this)).isCanceled()) {
            return null;
        }
        level().addFreshEntity(entity);
        return entity;
    }

    /** Moves to another level (a dimension change when it differs), as a teleport does. */
    public void teleportTo(ServerLevel target, double x, double y, double z, float yaw, float pitch) {
        ResourceKey<Level> from = level().dimension();
        setPos(x, y, z);
        if (target == level()) {
            return;
        }
        level().removeEntity(this);
        if (clientPlayer != null) {
            serverLevel().attachClientCopy(null);
        }
        target.addFreshEntity(this);
        if (clientPlayer != null) {
            clientPlayer.level().removeEntity(clientPlayer);
            connectLocalClient();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, target.dimension()));
    }
}
