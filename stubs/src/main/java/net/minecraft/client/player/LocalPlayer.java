// Stand-in for Minecraft's LocalPlayer (host not served): the client's copy of the local player, in the client level.
package net.minecraft.client.player;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private final Supplier<GameType> gameType;

    public LocalPlayer(Level level, String name, Supplier<GameType> gameType) {
        super(level, name);
        this.gameType = gameType;
    }

    @Override
    public boolean isSpectator() {
        return gameType.get() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType.get() == GameType.CREATIVE;
    }
}
