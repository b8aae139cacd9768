// Stand-in for Minecraft's PlayerList (host not served): players join a level and the login event is posted.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A player logs in at a position of a level; the local one also becomes the client's player. */
    public ServerPlayer placeNewPlayer(String name, ServerLevel level, double x, double y, double z, boolean local) {
        ServerPlayer player = new ServerPlayer(server, level, name);
        player.setPos(x, y, z);
        level.addFreshEntity(player);
        players.add(player);
        if (local) {
            player.connectLocalClient();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }
}
