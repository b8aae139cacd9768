// Stand-in for Minecraft's RegistryFriendlyByteBuf (host not served): the menu-opening buffer, a queue of written values.
package net.minecraft.network;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;

public class RegistryFriendlyByteBuf {
    private final Deque<Object> values = new ArrayDeque<>();

    public RegistryFriendlyByteBuf writeBlockPos(BlockPos pos) {
        values.add(pos.immutable());
        return this;
    }

    public BlockPos readBlockPos() {
        return (BlockPos) values.remove();
    }
}
